package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

/** A rule function's stored values, by item key (see FunctionItemEnum). */
public interface IRuleFunction {

    Map<String, Object> getAllVals();

    /**
     * Null both for a missing key and for a key stored with null.
     */
    default Object getValue(String key) {
        return getAllVals().get(key);
    }
}
