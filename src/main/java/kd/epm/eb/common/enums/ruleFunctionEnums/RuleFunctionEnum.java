package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * The rule functions that are kept as rows of their rule (eb_rulefunctionsentity, "functiontype" holds
 * the name) and written in a formula as {@code @Name[functionKey](...)}.
 */
public enum RuleFunctionEnum {
    Member, Left, Right, Concat, CurrMBR, Date, Attribute, GetAttribute, IsAttribute, Ancestor, Parent,
    Children, GetNumber, GetName, Relative, Sibling, List, XRange, Prior, YearValue;

    /**
     * The constant's name is what the rule row stores, so renaming a constant breaks saved rules.
     */
    public String getName() {
        return name();
    }

    /** The function of that name (case ignored), null for an unknown name. */
    public static RuleFunctionEnum getByName(String name) {
        // Case is ignored. A null name matches nothing and yields null.
        for (RuleFunctionEnum value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
