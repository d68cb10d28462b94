package kd.epm.eb.common.pojo;

/**
 * How several custom property conditions of a member range combine: AND keeps the members that
 * meet all of them, OR those that meet any.
 */
public enum CustomAttributeRelationTypeEnum {
    AND("and"),
    OR("or");

    private final String value;

    CustomAttributeRelationTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The relation of a value (any case); AND for an unknown value. */
    public static CustomAttributeRelationTypeEnum getByValue(String value) {
        // Null, blank or any text other than "or" gives AND, matching the parameter's default; "
        // OR " is trimmed and gives OR.
        return OR.value.equalsIgnoreCase(value == null ? "" : value.trim()) ? OR : AND;
    }
}
