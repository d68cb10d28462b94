package kd.epm.eb.common.rule.edit;

/**
 * The functions of the rule editor's tool bar; the code is the name written in the formula after '@'.
 */
public enum ToolEnum {
    SumRange, AVGRange, AVGRangeS, MaxRange, MinRange, Max, Min, ABS, Month, Year, DateDif, Date,
    YearValue, PeriodShift, IRR, NPV, Left, Right, Concat, GetNumber, GetName, GetAttribute, IsAttribute;

    public String getCode() {
        // The constant's name is the code, so renaming a constant changes what formulas must
        // contain after '@'.
        return name();
    }

    /** Functions over a member set, the only places where relation functions (Prior, Member, ...) may be nested. */
    public static boolean rangeFunctionBoolean(ToolEnum tool) {
        // YearValue and Date count as range functions here, so relation functions may be nested in
        // them as well.
        return tool == SumRange || tool == AVGRange || tool == AVGRangeS || tool == MaxRange || tool == MinRange
                || tool == IRR || tool == NPV || tool == YearValue || tool == Date;
    }

    /**
     * The two functions that return a member's number or name.
     */
    public static boolean getNumberAndGetNameFunctionBoolean(ToolEnum tool) {
        return tool == GetNumber || tool == GetName;
    }

    /** Text functions, inside which another text function may be used. */
    public static boolean getCanNestedStringFunctionBoolean(ToolEnum tool) {
        return tool == Left || tool == Right || tool == Concat;
    }
}
