package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The data type of a Metric member, stored as its "datatype" index.
 */
public enum MetricDataTypeEnum {
    CURRENCY("1"),
    NUMBER("2"),
    TEXT("3"),
    DATE("4"),
    /** One of a list of values. */
    ENUM("5");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    /** Currency and plain numbers are numeric. */
    public static boolean isNumber(String dataType) {
        // Comparing from the constant's side makes a null data type false for every check, never
        // an exception.
        return CURRENCY.index.equals(dataType) || NUMBER.index.equals(dataType);
    }

    public static boolean isString(String dataType) {
        return TEXT.index.equals(dataType);
    }

    public static boolean isDate(String dataType) {
        return DATE.index.equals(dataType);
    }

    /**
     * Enum members are neither number nor text for these checks.
     */
    public static boolean isEnum(String dataType) {
        return ENUM.index.equals(dataType);
    }
}
