package kd.epm.eb.common.enums;

/**
 * The Java type of a cell's value.
 */
public enum RealDataType {
    BigDecimal,
    String,
    Date;

    /**
     * A null type is simply not a date.
     */
    public static boolean isDate(RealDataType type) {
        return type == Date;
    }
}
