package kd.epm.eb.olap.service.enums;

/**
 * How a rule is calculated: by the OLAP server from the rule's short form, or by the MDX engine.
 */
public enum CheckResult {
    /** The OLAP server computes the rule from its short form (toShrekString). */
    OlapCalc,
    /** The rule needs the MDX engine (OlapManager.singleCalc). */
    AlgoCalc
}
