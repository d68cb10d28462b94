package kd.epm.eb.common.params;

/**
 * Parameters of a model, kept in the store (entity eb_param), each with its value when not set.
 */
public enum ParamEnum {
    /** Retry failed rule runs after a report query. */
    BG041("BG041", "false"),
    /** Refuse report queries and saves while the rules bound to the template are being published; not set counts as on. */
    BG076("BG076", null),
    /** Save zero values as values rather than as empty cells. */
    BG082("BG082", "false"),
    /** Round rule results of number metrics to the metric's decimals. */
    BG094("BG094", "false"),
    /** How several custom property conditions of a member range combine: "and" or "or". */
    CUSTOM_ATTRIBUTE_RELATION("customattrrelation", "and"),
    /** Member import and export files carry the names in every enabled language, a column each. */
    EXPORT_MUL_LANG("exportmullang", "false");

    /**
     * The key in eb_param's number field; names such as customattrrelation are used as stored, not
     * the constant's name.
     */
    private final String number;
    /**
     * Used when neither the model nor the system sets a value; BG076 has none, so getBoolean gives
     * null for it when unset.
     */
    private final String defaultValue;

    ParamEnum(String number, String defaultValue) {
        this.number = number;
        this.defaultValue = defaultValue;
    }

    public String getNumber() {
        return number;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
