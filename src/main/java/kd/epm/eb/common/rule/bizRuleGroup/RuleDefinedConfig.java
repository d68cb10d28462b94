package kd.epm.eb.common.rule.bizRuleGroup;

/** A rule's own settings, kept as JSON in its "definedconfig" field. */
public class RuleDefinedConfig {
    /** Let the OLAP server calculate with real numbers (not rounded); null leaves the server's default. */
    private Boolean shrekRealNumCalc;
    /** Run the rule through the MDX engine even when the OLAP server could calculate it. */
    private boolean algoExecOlapRule;

    /**
     * Null when not set, so callers must not unbox it directly.
     */
    public Boolean getShrekRealNumCalc() {
        return shrekRealNumCalc;
    }

    public void setShrekRealNumCalc(Boolean shrekRealNumCalc) {
        this.shrekRealNumCalc = shrekRealNumCalc;
    }

    /**
     * Defaults to false and has no unset state, unlike shrekRealNumCalc.
     */
    public boolean isAlgoExecOlapRule() {
        return algoExecOlapRule;
    }

    public void setAlgoExecOlapRule(boolean algoExecOlapRule) {
        this.algoExecOlapRule = algoExecOlapRule;
    }
}
