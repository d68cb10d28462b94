package kd.epm.eb.common.dimension.property;

/**
 * Value types of a custom property, as stored in the property's "type" field. Text and date values are
 * typed in per member; the other types choose among the property's stored values.
 */
public enum PropertyEnum {
    /**
     * These codes are what the store holds. Changing one misreads existing properties.
     */
    TEXT("1"),
    DATE("2");

    private final String type;

    PropertyEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
