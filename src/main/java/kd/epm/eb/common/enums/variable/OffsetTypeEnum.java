package kd.epm.eb.common.enums.variable;

/**
 * How a budget-period variable shifts the period, stored as the variable's "offsettype" key.
 */
public enum OffsetTypeEnum {
    /** N periods of the same level away. */
    PERIOD_OFFSET("1"),
    /** N years away, at the variable's defined period. */
    YEAR_OFFSET("2");

    /**
     * Stored as text, so compare it as a string with the saved value.
     */
    private final String key;

    OffsetTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
