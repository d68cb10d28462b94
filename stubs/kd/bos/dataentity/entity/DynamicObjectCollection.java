package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in for the application platform's collection of business objects. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    /** Adds a new, empty entry row to the collection and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(null);
        add(row);
        return row;
    }
}
