package kd.epm.eb.olap.impl.bizrule.entity;

import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * One run of a rule in a traced chain: the node id (rule id and the split members), the rule and the request that
 * runs it on its range.
 */
public class RuleNodeBo {
    /**
     * The node id rather than only the rule id. Per the class comment, it also holds the split
     * members, so two nodes of one rule differ here.
     */
    private final String ruleId;
    private final RuleDto ruleDto;
    private final AlgoCalcRequest calcRequest;

    public RuleNodeBo(String ruleId, RuleDto ruleDto, AlgoCalcRequest calcRequest) {
        this.ruleId = ruleId;
        this.ruleDto = ruleDto;
        this.calcRequest = calcRequest;
    }

    public String getRuleId() {
        return ruleId;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public AlgoCalcRequest getCalcRequest() {
        return calcRequest;
    }
}
