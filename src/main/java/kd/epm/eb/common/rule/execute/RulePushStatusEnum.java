package kd.epm.eb.common.rule.execute;

/** Status of one pushed detail of a rule run (pushstatus). */
public enum RulePushStatusEnum {
    /**
     * SUCCESS is "1" here but "2" in the run log status.
     */
    SUCCESS("1"), FAIL("2");

    private final String code;

    RulePushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
