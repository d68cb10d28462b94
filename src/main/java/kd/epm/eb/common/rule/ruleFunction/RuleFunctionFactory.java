package kd.epm.eb.common.rule.ruleFunction;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

import org.apache.commons.lang3.StringUtils;

/** Builds rule functions from what is stored of them. */
public class RuleFunctionFactory {

    private RuleFunctionFactory() {
    }

    /**
     * A function from its row: its key, its values (a JSON object, item key to value) and its type (the
     * RuleFunctionEnum name).
     */
    public static RuleFunction getFunction(String functionKey, String functionInfoStr, String functionType) {
        RuleFunction function = RuleFunctionEnum.Member == RuleFunctionEnum.getByName(functionType)
                ? new MemberRuleFunction() : new RuleFunction();
        function.setFunctionKey(functionKey);
        function.setFunctionName(functionType);
        Map<String, Object> values = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(functionInfoStr)) {
            values.putAll(JSON.parseObject(functionInfoStr));
        }
        function.setAllVals(values);
        return function;
    }

    /** A nested function kept in another's values: {"functionKey": .., "functionName": .., "allVals": {..}}. */
    public static RuleFunction fromJsonString(String json) {
        JSONObject object = JSON.parseObject(json);
        JSONObject values = object.getJSONObject("allVals");
        return getFunction(object.getString("functionKey"), values == null ? null : values.toJSONString(),
                object.getString("functionName"));
    }
}
