package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the application platform's data set row: typed getters over one flat row. */
public class Row {

    private final DynamicObject data;

    public Row(DynamicObject data) {
        this.data = data;
    }

    public String getString(String field) {
        return data.getString(field);
    }

    public Long getLong(String field) {
        return data.get(field) == null ? null : data.getLong(field);
    }

    public Boolean getBoolean(String field) {
        return data.get(field) == null ? null : data.getBoolean(field);
    }
}
