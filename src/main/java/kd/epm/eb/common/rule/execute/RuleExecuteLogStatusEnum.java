package kd.epm.eb.common.rule.execute;

/** Status of a rule run log (executestatus). */
public enum RuleExecuteLogStatusEnum {
    /**
     * The codes are stored text; changing them misreads logs already saved.
     */
    EXECUTING("1"), SUCCESS("2"), FAIL("3");

    private final String code;

    RuleExecuteLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
