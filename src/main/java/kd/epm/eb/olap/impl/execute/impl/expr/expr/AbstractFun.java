/*
 * Common base for rule function expressions. It stores a function key, which identifies the call
 * when looking up its RuleFunction and building panel keys, along with the function's formula
 * text. getRangeMembers resolves the members allowed for a dimension by combining the rule's view
 * for that dimension with the RuleFunction registered under the given key.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Environment;

public abstract class AbstractFun implements IExpress {

    private String funKey;

    /** The function's text as written in the formula, kept by Parse2RPN for FormulaVisit. */
    private String formulaStr;

    /**
     * Returns this, so the key can be set while chaining construction.
     */
    public AbstractFun setFunKey(String funKey){
        this.funKey = funKey;
        return this;
    }

    public String getFunKey() {
        return funKey;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public abstract List<IExpress> getChildren();

    public Set<String> getRangeMembers(Environment env,String dimNumber,String funKey){
        IModelCacheHelper modelCache = env.getModelCache();
        // A dimension with no view entry in the rule falls back to view id 0.
        Long viewId = env.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = null;
        // A missing function map leaves ruleFunction null, and null is passed on to
        // RuleFunctionUtils as is.
        if(functionMap != null){
            ruleFunction = functionMap.get(funKey);
        }
        Set<String> rangeMembers = RuleFunctionUtils.getRangeMembers(modelCache, viewId, dimNumber, ruleFunction);
        return rangeMembers;
    }
}
