package kd.epm.eb.common.rule.execute;

/** Why a rule chain runs: report refresh, analysis, dependent calculation after a save, or a retry. */
public enum RuleExecuteTypeEnum {
    /**
     * Stored by the code string, not the ordinal, so constants may be reordered but the codes must
     * stay.
     */
    REFRESH("1"), ANALYSIS("2"), DEPEN("3"), REPEAT_CALC("4");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
