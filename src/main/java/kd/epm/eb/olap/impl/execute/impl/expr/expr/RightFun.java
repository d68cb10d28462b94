/*
 * Represents a Right call whose text argument comes from a dimension group, a nested string
 * function or a fixed literal, followed by the numeric length. toMdx and getChildren use the first
 * non-null source in that order. toPanel adds panels for every source that is set, between an
 * opening and a closing text panel. doCheck validates the nested function under a Right tool
 * context. checkRuleEnlarge consults that nested function before the shared string-function logic.
 * Function settings are looked up by getFunKey() in the environment's function map.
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

/**
 * Right函数
 */
public class RightFun extends SingleMemberExpr {

    /**
     * These are alternative sources for the text argument. When several are set, toMdx and
     * getChildren use the dimension group first, then stringFun, then fixString.
     */
    private MdxMemberExpr dimGroup;
    private SetFun stringFun;
    private StringExpr fixString;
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
        // Without a function entry no argument can be resolved, so the result is the fixed text
        // Right(,) whatever the fields hold.
        RuleFunction ruleFunction = env.getFunctionMap().get(getFunKey());
        StringBuilder stringBuilder = new StringBuilder("Right(");
        if (ruleFunction == null) {
            stringBuilder.append(",)");
            return stringBuilder.toString();
        }

        if (dimGroup != null) {
            Map<String, Object> allVal = ruleFunction.getAllVals();
            // The dimension group's member range is built from the DIMGROUP entry of the function
            // values and wrapped in Value(...).
            String accountRangeMemStr = this.getDimRangeInfoToString(allVal, FunctionItemEnum.DIMGROUP.getKey(), ',', false, env);
            stringBuilder.append("Value(").append(accountRangeMemStr).append(")");
        } else if (stringFun != null) {
            stringBuilder.append(stringFun.toMdx(env));
        } else if (fixString != null) {
            // fixString.toMdx() returns the raw text, so the quotes are added here: literal abc
            // with length 2 gives Right('abc',2).
            stringBuilder.append("'").append(fixString.toMdx()).append("'");
        }
        stringBuilder.append(",").append(numLength).append(")");
        return stringBuilder.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
        String funKey = getFunKey();
        handleFuncValueMap(env, funKey, funcValue, "@Right(");
        List<ExprPanel> panels = Lists.newLinkedList();
        // seq is incremented after the opening panel, so with function key F the opening panel is
        // keyed F0 and the closing panel F1, and both are tied back to F.
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@Right(", funcValue);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        IRuleFunction ruleFunction = env.getFunctionMap().get(getFunKey());
        // As in toMdx, a dimension group with no function entry gets no member panel.
        if (dimGroup != null && ruleFunction != null) {
            Map<String, Object> allVal = ruleFunction.getAllVals();
            String keyInfo = (String) allVal.get(FunctionItemEnum.DIMGROUP.getKey());
            // The DIMGROUP entry is JSON describing the referenced members; their names are joined
            // with |, so members A and B display as A|B.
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
            ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
            // The panel value comes from the environment's rule member map, keyed by the dimension
            // group name. It is null when the member is absent or has no value.
            String val = ruleMemberBo == null || ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
            panel2.addShowStringAndValue(stringBuilder.toString(), val);
            panels.add(panel2);
        }
        // Unlike in toMdx, these source checks are independent, so each non-null source
        // contributes its own panels.
        if (stringFun != null) {
            panels.addAll(stringFun.toPanel(env));
        }
        if (fixString != null) {
            panels.addAll(fixString.toPanel(env));
        }
        String showString = "," + numLength + ")";
        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(showString, null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String funcName = RuleFunctionEnum.Right.getName();
        checkStrFuncUsage(env, funcName);
        // The Right tool context and the parent expression are set only around the nested check
        // and cleared afterwards, so later checks in the same environment do not see them.
        env.setSpParentToolEnum(ToolEnum.Right);
        if (stringFun != null) {
            env.setParentExpress(this);
            stringFun.doCheck(env);
            env.setParentExpress(null);
        }
        env.setSpParentToolEnum(null);
        if (dimGroup != null) {
            this.checkDimGroup(env, funcName, FunctionItemEnum.DIMGROUP, getFunKey());
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return getNewLeftRange(leftRange);
    }

    @Override
    public List<IExpress> getChildren() {
        // At most one child is returned, chosen with the same precedence as toMdx; with no source
        // set the result is null, not an empty list.
        if (dimGroup != null) {
            return Lists.newArrayList(dimGroup);
        }

        if (stringFun != null) {
            return Lists.newArrayList(stringFun);
        }

        if (fixString != null) {
            return Lists.newArrayList(fixString);
        }

        return null;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        RuleDto ruleDto = evaluator.getRuleDto();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        String dimNumber = getDimNumber();
        // An empty or null enlargement from the nested function ends the check with an empty set,
        // skipping the shared logic.
        if (stringFun != null) {
            Set<String> ruleEnlarge = stringFun.checkRuleEnlarge(evaluator);
            if (CollectionUtils.isEmpty(ruleEnlarge)) {
                return Sets.newLinkedHashSet();
            }
        }

        // Otherwise the left-hand members for this expression's dimension decide the result. A
        // null from that lookup becomes an empty set, so this method never returns null.
        Set<String> strFuncRuleEnlarge = getStrFuncRuleEnlarge(leftMembers, dimNumber);
        if (strFuncRuleEnlarge != null) {
            return strFuncRuleEnlarge;
        }
        return Sets.newLinkedHashSet();
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }
}
