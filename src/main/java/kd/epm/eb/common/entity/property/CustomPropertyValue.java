package kd.epm.eb.common.entity.property;

/**
 * One value of a custom property. The global order is the value's number as the OLAP engine knows it
 * (member property filters compare with it).
 */
public class CustomPropertyValue {

    private final Long id;
    private final String number;
    private final String name;
    private final CustomProperty prop;
    private final int globalOrder;

    public CustomPropertyValue(Long id, String number, String name, CustomProperty prop, int globalOrder) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.prop = prop;
        this.globalOrder = globalOrder;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public CustomProperty getProp() {
        return prop;
    }

    public int getGlobalOrder() {
        return globalOrder;
    }
}
