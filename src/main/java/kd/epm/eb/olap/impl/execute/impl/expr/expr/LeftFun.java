/*
 * Models a Left string function in a rule expression tree, whose first argument is either a
 * dimension-group member, a nested set function or a fixed string, followed by a length. toMdx
 * renders it as an MDX Left call, and toPanel renders the same shape as editor display panels;
 * both look up the rule function stored under getFunKey(). doCheck validates the usage and
 * recursively checks a nested function, and checkRuleEnlarge reports the dimensions that enlarge
 * the rule. toMdx and getChildren test the three argument fields in a fixed order and use only the
 * first non-null one, while toPanel emits panels for every non-null one.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;

public class LeftFun extends SingleMemberExpr {
    private MdxMemberExpr dimGroup;
    private SetFun stringFun;
    private StringExpr fixString;
    /**
     * Length argument, written out as is; a null value appears as the text "null" in both the MDX
     * and the closing panel.
     */
    private Integer numLength;

    public MdxMemberExpr getDimGroup() {
        return dimGroup;
    }

    public void setDimGroup(MdxMemberExpr dimGroup) {
        this.dimGroup = dimGroup;
    }

    public SetFun getStringFun() {
        return stringFun;
    }

    public void setStringFun(SetFun stringFun) {
        this.stringFun = stringFun;
    }

    public StringExpr getFixString() {
        return fixString;
    }

    public void setFixString(StringExpr fixString) {
        this.fixString = fixString;
    }

    public Integer getNumLength() {
        return numLength;
    }

    public void setNumLength(Integer numLength) {
        this.numLength = numLength;
    }

    @Override
    public String toMdx(Environment env) {
        // With no rule function under this key, the output is the placeholder "Left(,)" with no
        // argument or length.
        RuleFunction ruleFunction = env.getFunctionMap().get(getFunKey());
        StringBuilder stringBuilder = new StringBuilder("Left(");
        if (ruleFunction == null) {
            stringBuilder.append(",)");
            return stringBuilder.toString();
        } else {
            if (dimGroup != null) {
                Map<String, Object> allVal = ruleFunction.getAllVals();
                // The member range from the function's DIMGROUP value is joined with ',' and
                // wrapped in Value(...).
                String accountRangeMemStr = getDimRangeInfoToString(allVal, FunctionItemEnum.DIMGROUP.getKey(), ',', false, env);
                stringBuilder.append("Value(").append(accountRangeMemStr).append(")");
            } else if (stringFun != null) {
                stringBuilder.append(stringFun.toMdx(env));
            } else if (fixString != null) {
                stringBuilder.append("'").append(fixString.toMdx()).append("'");
            }
            // If no argument field is set, the result is "Left(,n)"; with a fixed string whose
            // toMdx is abc and numLength 3, it is "Left('abc',3)".
            stringBuilder.append(",").append(numLength).append(")");
        }
        return stringBuilder.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // The mock-calculated value of the function, as a string, is passed with the key and the
        // "@Left(" prefix to handleFuncValueMap before any panel is built.
        String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
        String funKey = getFunKey();
        handleFuncValueMap(env, funKey, funcValue, "@Left(");
        List<ExprPanel> panels = Lists.newLinkedList();
        // The opening and closing panels share one backstage key: the opening one gets seq 0, and
        // the post-increment leaves 1 for the closing one.
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@Left(", funcValue);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        IRuleFunction ruleFunction = env.getFunctionMap().get(getFunKey());
        // The member panel needs both the dimGroup expression and its rule function; the DIMGROUP
        // JSON is parsed and its referenced member names are joined with "|", so members A and B
        // show as "A|B".
        if (dimGroup != null && ruleFunction != null) {
            Map<String, Object> allVal = ruleFunction.getAllVals();
            String keyInfo = (String) allVal.get(FunctionItemEnum.DIMGROUP.getKey());
            FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);

            String memberKey = dimGroup.getName();
            ExprPanel panel2 = new ExprPanel(memberKey, ExprPanelType.Member, true);
            List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
            StringBuilder stringBuilder = new StringBuilder();
            for (DimMemberPojo refDimMember : refDimMembers) {
                stringBuilder.append(refDimMember.getName()).append("|");
            }
            // Trims the trailing "|"; with no referenced members it stays empty.
            stringBuilder.setLength(Math.max(0, stringBuilder.length() - 1));
            Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
            // The shown value comes from the rule member map, keyed by the member expression's
            // name, and is null when there is no entry or no value.
            ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
            String val = ruleMemberBo != null && ruleMemberBo.getValue() != null ? ruleMemberBo.getValue().toString() : null;
            panel2.addShowStringAndValue(stringBuilder.toString(), val);
            panels.add(panel2);
        }
        if (stringFun != null) {
            panels.addAll(stringFun.toPanel(env));
        }
        if (fixString != null) {
            panels.addAll(fixString.toPanel(env));
        }
        // The closing panel carries the length and the parenthesis, e.g. ",3)" for a length of 3.
        String showString = "," + numLength + ")";

        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(showString, null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String funcName = RuleFunctionEnum.Left.getName();
        checkStrFuncUsage(env, funcName);

        // The Left tool enum and this node are set as parent context only while the nested string
        // function is checked, then reset to null so that later checks do not see them.
        env.setSpParentToolEnum(ToolEnum.Left);
        if (stringFun != null) {
            env.setParentExpress(this);
            stringFun.doCheck(env);
            env.setParentExpress(null);
        }
        env.setSpParentToolEnum(null);

        // The dimension group is checked after the parent context has been cleared.
        if (dimGroup != null) {
            checkDimGroup(env, funcName, FunctionItemEnum.DIMGROUP, getFunKey());
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return getNewLeftRange(leftRange);
    }

    @Override
    public List<IExpress> getChildren() {
        // Returns only the first non-null argument, or null when none is set.
        if (dimGroup != null) {
            return Lists.newArrayList(dimGroup);
        } else if (stringFun != null) {
            return Lists.newArrayList(stringFun);
        } else if (fixString != null) {
            return Lists.newArrayList(fixString);
        }
        return null;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        RuleDto ruleDto = evaluator.getRuleDto();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        String dimNumber = getDimNumber();
        Set<String> ruleEnlarge;
        // A nested string function that yields no enlarged dimensions makes the result empty;
        // otherwise its set is discarded and replaced by getStrFuncRuleEnlarge over the rule's
        // left members for this node's dimension.
        if (stringFun != null) {
            ruleEnlarge = stringFun.checkRuleEnlarge(evaluator);
            if (CollectionUtils.isEmpty(ruleEnlarge)) {
                return Sets.newLinkedHashSet();
            }
        }
        ruleEnlarge = getStrFuncRuleEnlarge(leftMembers, dimNumber);
        // A null from getStrFuncRuleEnlarge becomes an empty set, so callers receive a set.
        if (ruleEnlarge != null) return ruleEnlarge;
        return Sets.newLinkedHashSet();
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }
}
