package kd.epm.eb.common.entity.property;

/**
 * A custom property defined on a dimension: its id, number, name and value type ({@code PropertyEnum}).
 */
public class CustomProperty {

    private final Long id;
    private final String number;
    private final String name;
    private final String type;

    public CustomProperty(Long id, String number, String name, String type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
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

    public String getType() {
        return type;
    }
}
