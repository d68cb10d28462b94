package kd.epm.eb.olap.impl.execute.impl.expr;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * What an expression gives back. Word is the word null, which fits any value type.
 */
public enum FunReturnType {

    Numeric("数值"),
    String("文本"),
    Date("日期"),
    Boolean("布尔"),
    Word("空值"),
    Member("成员"),
    MemberSet("成员集合");

    // The constants String, Date and Boolean hide the java.lang types by simple name in this body.
    private final java.lang.String name;

    FunReturnType(java.lang.String name) {
        this.name = name;
    }

    public java.lang.String getName() {
        return name;
    }

    /**
     * The type of a metric's data type: text and enum metrics hold String, date metrics Date, all
     * others (currency, number, ratio...) Numeric.
     */
    public static FunReturnType getType(java.lang.String metricDataType) {
        // Enum metrics count as text. Any data type matched by neither test, whether known or not,
        // ends as Numeric.
        if (MetricDataTypeEnum.isString(metricDataType) || MetricDataTypeEnum.isEnum(metricDataType)) {
            return FunReturnType.String;
        }
        if (MetricDataTypeEnum.isDate(metricDataType)) {
            return FunReturnType.Date;
        }
        return Numeric;
    }
}
