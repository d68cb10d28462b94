/*
 * Wraps one RuleDto and reads id, number and dataset id from it on each call, so later changes to
 * the dto show here; the wrapped dto must be non-null.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/** The rule a trace starts from. */
public class RuleBo {
    private final RuleDto ruleDto;

    public RuleBo(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Long getId() {
        return ruleDto.getId();
    }

    public String getNumber() {
        return ruleDto.getNumber();
    }

    public Long getDataSetId() {
        return ruleDto.getDataSetId();
    }
}
