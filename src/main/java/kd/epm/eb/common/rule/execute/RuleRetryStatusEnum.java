package kd.epm.eb.common.rule.execute;

/** Outcome of retrying a failed rule run (retrystatus). */
public enum RuleRetryStatusEnum {
    /**
     * The codes are stored text; changing them misreads retries already saved.
     */
    SUCCESS("1"), FAIL("2");

    private final String code;

    RuleRetryStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
