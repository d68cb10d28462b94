package kd.epm.eb.olap.impl.base;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * A cell value; null for an empty cell.
 */
public class KDValue implements IKDValue {

    private final Object value;

    private KDValue(Object value) {
        this.value = value;
    }

    /**
     * A new instance on every call, null included; compare cells by getValue, not by reference.
     */
    public static KDValue valueOf(Object value) {
        return new KDValue(value);
    }

    @Override
    public Object getValue() {
        return value;
    }
}
