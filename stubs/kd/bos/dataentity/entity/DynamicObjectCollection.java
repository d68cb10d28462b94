package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in for the application platform's collection of business objects. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
