package kd.epm.eb.common.entity.property;

import kd.epm.eb.common.cache.impl.BaseCache;

/**
 * One value of a custom property. The global order is the value's number as the OLAP engine knows it
 * (member property filters compare with it).
 */
public class CustomPropertyValue extends BaseCache {

    private final CustomProperty prop;
    /**
     * Fixed at construction. OLAP member filters compare by this number, so it must match what the
     * engine holds for the value.
     */
    private final int globalOrder;

    public CustomPropertyValue(Long id, String number, String name, CustomProperty prop, int globalOrder) {
        super(id, number, name);
        this.prop = prop;
        this.globalOrder = globalOrder;
    }

    public CustomProperty getProp() {
        return prop;
    }

    public int getGlobalOrder() {
        return globalOrder;
    }
}
