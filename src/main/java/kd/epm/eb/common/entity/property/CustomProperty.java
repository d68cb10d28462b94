package kd.epm.eb.common.entity.property;

import kd.epm.eb.common.cache.impl.BaseCache;

/**
 * A custom property defined on a dimension: its id, number, name and value type ({@code PropertyEnum}).
 */
public class CustomProperty extends BaseCache {

    /**
     * The stored type code as read, compared with PropertyEnum.getType().
     */
    private final String type;

    public CustomProperty(Long id, String number, String name, String type) {
        super(id, number, name);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
