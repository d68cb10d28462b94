package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * The items a rule function keeps in its values (the JSON object of "functioninfostr"), by key. Besides these,
 * "refMemKey" names the right item (member key) whose members the function gives.
 */
public enum FunctionItemEnum {
    /** Number of the dimension the function works on. */
    DIMENSIONLIST("dimensionlist"),
    /** Number of the one member the function starts from; absent means the current member of the cell. */
    DIMMEMBER("dimmember"),
    /** The member conditions of a range (a List of dao.formula.MemberCondition serialized to base64). */
    DIMMEMBERRANGE("dimmemberrange"),
    /** Second dimension and range of XRange. */
    DIMENSIONLIST2("dimensionlist2"),
    /**
     * The second range of XRange, with the same encoding as DIMMEMBERRANGE.
     */
    DIMMEMBERRANGE2("dimmemberrange2"),
    /** Prior: how many places away from the current member in its range (an integer; negative: before it). */
    OFFSET("offset"),
    /** Ancestor: the level of the ancestor (root = 1). */
    LEVEL("level"),
    /** Attribute, GetAttribute, IsAttribute: number of the custom property read. */
    ATTRIBUTE("attribute"),
    /** YearValue: years to shift and the period within the year (e.g. M12). */
    YEAROFFSET("yearoffset"),
    /**
     * The period within the year that goes with YEAROFFSET.
     */
    SPECIFIEDPERIOD("specifiedperiod"),
    /** Member: a fixed show number to find. */
    FIXSTRING("fixstring"),
    /** A dimension group: JSON of a dao.formula.FormulaMemberPojo (the members of a right item). */
    DIMGROUP("dimgroup"),
    /**
     * The second dimension group, in the same JSON form as DIMGROUP.
     */
    DIMGROUP2("dimgroup2"),
    /** A nested function: JSON {"functionKey", "functionName", "allVals"} (see RuleFunctionFactory). */
    STRINGFUN("stringfun"),
    RELATIONFUN("relationfun"),
    /** Number of the view the function's members are read in. */
    VIEWNUMBER("allvals_view_number");

    /**
     * Keys are read back from stored JSON, so renaming one orphans saved functions. VIEWNUMBER's
     * key does not follow its constant's name.
     */
    private final String key;

    FunctionItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
