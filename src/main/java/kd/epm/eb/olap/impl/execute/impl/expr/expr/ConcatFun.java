/*
 * Represents a two-argument Concat string function in a rule expression and renders it as MDX text
 * and as editor panels; it also takes part in validation and rule-enlargement checks. Each
 * argument slot holds a dimension member group, a nested string function or a fixed string. A
 * member group's selection is read from the rule function entry found under this expression's
 * function key in the environment's function map. toMdx and toPanel walk the slots in the same
 * order (first slot, comma, second slot, closing bracket), so the MDX text and the panel sequence
 * line up. doCheck sets the Concat context on the check environment around each nested function
 * and resets it afterwards.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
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
 * Its result type is always String; the function key and dimension number it uses come from
 * SingleMemberExpr.
 */
public class ConcatFun extends SingleMemberExpr {

    // Concat(value(currentmember),|),cdcl
    // Concat(trim([cdcl]),value(currentmember))

    private MdxMemberExpr dimGroup;
    /**
     * First-argument alternatives: toMdx renders only the first non-null of dimGroup, stringFun
     * and fixString, in that order, and leaves the slot empty when all three are null.
     */
    private SetFun stringFun;
    private StringExpr fixString;

    /**
     * Second-argument alternatives, chosen the same way, except that the member group is read from
     * the DIMGROUP2 item instead of DIMGROUP.
     */
    private MdxMemberExpr dimGroup2;
    private SetFun stringFun2;
    private StringExpr fixString2;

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

    public MdxMemberExpr getDimGroup2() {
        return dimGroup2;
    }

    public void setDimGroup2(MdxMemberExpr dimGroup2) {
        this.dimGroup2 = dimGroup2;
    }

    public SetFun getStringFun2() {
        return stringFun2;
    }

    public void setStringFun2(SetFun stringFun2) {
        this.stringFun2 = stringFun2;
    }

    public StringExpr getFixString2() {
        return fixString2;
    }

    public void setFixString2(StringExpr fixString2) {
        this.fixString2 = fixString2;
    }

    /**
     * Builds Concat(first,second) text; for example, a nested function in the first slot and a
     * fixString of | in the second yield Concat(<nested MDX>,'|').
     */
    @Override
    public String toMdx(Environment env) {
        // The function entry supplies the member-group selections; without it no argument is
        // rendered at all.
        RuleFunction ruleFunction = env.getFunctionMap().get(getFunKey());
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Concat(");
        // 第一个参数
        if (ruleFunction == null) {
            // With no entry the result is the bare Concat(,) whichever slots are set.
            stringBuilder.append(",)");
            return stringBuilder.toString();
        }
        if (dimGroup != null) {
            // [] -> dim
            Map<String, Object> allVal = ruleFunction.getAllVals();
            // A multi-member group is rendered as a comma-separated list inside Value().
            String accountRangeMemStr = getDimRangeInfoToString(allVal,
                    FunctionItemEnum.DIMGROUP.getKey(), ',', false, env);
            stringBuilder.append("Value(").append(accountRangeMemStr).append(")");
        } else if (stringFun != null) {
            stringBuilder.append(stringFun.toMdx(env));
        } else if (fixString != null) {
            // Fixed strings are wrapped in single quotes so they are emitted as string literals.
            stringBuilder.append("'").append(fixString.toMdx()).append("'");
        }
        // The comma is written even when the first slot is empty, which keeps the second argument
        // in second position.
        stringBuilder.append(",");
        if (dimGroup2 != null) {
            Map<String, Object> allVal = ruleFunction.getAllVals();
            String accountRangeMemStr = getDimRangeInfoToString(allVal,
                    FunctionItemEnum.DIMGROUP2.getKey(), ',', false, env);
            stringBuilder.append("Value(").append(accountRangeMemStr).append(")");
        } else if (stringFun2 != null) {
            stringBuilder.append(stringFun2.toMdx(env));
        } else if (fixString2 != null) {
            stringBuilder.append("'").append(fixString2.toMdx()).append("'");
        }
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // The mock result is converted to a string once and reused both for the value map and as
        // the opening panel's value.
        String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
        String funKey = getFunKey();
        handleFuncValueMap(env, funKey, funcValue, "@Concat(");

        // Concat(value(currentmember),|),cdcl
        // Concat(trim([cdcl]),value(currentmember))

        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;

        // 第一个参数 【Concat(
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@Concat(", funcValue);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        // [] -> dim
        IRuleFunction ruleFunction = env.getFunctionMap().get(getFunKey());
        // As in toMdx, a dimension group with no function entry gets no member panel.
        if (dimGroup != null && ruleFunction != null) {
            Map<String, Object> allVal = ruleFunction.getAllVals();
            // The DIMGROUP item holds the member selection as JSON; it is parsed into
            // FormulaMemberPojo to reach the referenced members' names.
            String keyInfo = (String) allVal.get(FunctionItemEnum.DIMGROUP.getKey());
            FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
            String memberKey = dimGroup.getName();
            ExprPanel panel2 = new ExprPanel(memberKey, ExprPanelType.Member, true);
            // 显示的名字 [cdcl]
            List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
            StringBuilder stringBuilder = new StringBuilder();
            for (DimMemberPojo refDimMember : refDimMembers) {
                stringBuilder.append(refDimMember.getName()).append("|");
            }
            // Drops the trailing "|" so names read "a|b"; with no referenced members it stays empty.
            stringBuilder.setLength(Math.max(0, stringBuilder.length() - 1));
            // 值
            Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
            // The panel value comes from the rule member map under the group's name and stays null
            // when there is no entry or the entry has no value.
            ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
            String val = null;
            if (ruleMemberBo != null && ruleMemberBo.getValue() != null) {
                val = ruleMemberBo.getValue().toString();
            }
            panel2.addShowStringAndValue(stringBuilder.toString(), val);
            panels.add(panel2);
        }

        // Concat(value(currentmember)
        // Concat(trim([cdcl])
        if (stringFun != null) {
            // Nested function panels are appended as they come, carrying whatever keys the nested
            // expression assigns.
            panels.addAll(stringFun.toPanel(env));
        }
        // Concat(value(currentmember),
        if (fixString != null) {
            panels.addAll(fixString.toPanel(env));
        }

        // Concat(value(currentmember),|)
        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(",", null);
        // seq is 1 here; the post-increment leaves 2 for the closing panel.
        panel3.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel3);

        // [] -> dim
        if (dimGroup2 != null && ruleFunction != null) {
            // Same steps as for the first group, but reading the DIMGROUP2 item.
            Map<String, Object> allVal = ruleFunction.getAllVals();
            String keyInfo = (String) allVal.get(FunctionItemEnum.DIMGROUP2.getKey());
            FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
            String memberKey = dimGroup2.getName();
            ExprPanel panel4 = new ExprPanel(memberKey, ExprPanelType.Member, true);
            // 显示的名字 [cdcl]
            List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
            StringBuilder stringBuilder = new StringBuilder();
            for (DimMemberPojo refDimMember : refDimMembers) {
                stringBuilder.append(refDimMember.getName()).append("|");
            }
            stringBuilder.setLength(Math.max(0, stringBuilder.length() - 1));
            // 值
            Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
            ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
            String val = null;
            if (ruleMemberBo != null && ruleMemberBo.getValue() != null) {
                val = ruleMemberBo.getValue().toString();
            }
            panel4.addShowStringAndValue(stringBuilder.toString(), val);
            panels.add(panel4);
        }

        // Concat(value(currentmember),trim([cdcl])
        if (stringFun2 != null) {
            panels.addAll(stringFun2.toPanel(env));
        }
        // Concat(value(currentmember),|
        if (fixString2 != null) {
            panels.addAll(fixString2.toPanel(env));
        }

        // Concat(value(currentmember),|)
        ExprPanel panel5 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel5.addShowStringAndValue(")", null);
        // No increment, because this is the last panel; its sequence number is 2.
        panel5.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel5);
        return panels;
    }

    /**
     * Runs the string-function usage check for Concat, then validates each nested function under
     * the Concat context, then checks each member group against its own item key.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        String funcName = RuleFunctionEnum.Concat.getName();
        checkStrFuncUsage(env, funcName);

        // The Concat tool enum and this expression as parent are set before the nested check so
        // that it can tell it sits inside Concat. Both are cleared afterwards so later checks do
        // not inherit them.
        env.setSpParentToolEnum(ToolEnum.Concat);
        if (stringFun != null) {
            env.setParentExpress(this);
            stringFun.doCheck(env);
            env.setParentExpress(null);
        }
        env.setSpParentToolEnum(null);

        env.setSpParentToolEnum(ToolEnum.Concat);
        if (stringFun2 != null) {
            env.setParentExpress(this);
            stringFun2.doCheck(env);
            env.setParentExpress(null);
        }
        env.setSpParentToolEnum(null);

        // Groups are checked against DIMGROUP and DIMGROUP2 respectively, the same items that
        // toMdx and toPanel read.
        if (this.dimGroup != null) {
            checkDimGroup(env, funcName, FunctionItemEnum.DIMGROUP, getFunKey());
        }
        if (this.dimGroup2 != null) {
            checkDimGroup(env, funcName, FunctionItemEnum.DIMGROUP2, getFunKey());
        }
    }

    /**
     * Only applies the inherited left-range adjustment; the argument expressions are not analysed
     * here.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return getNewLeftRange(leftRange);
    }

    /**
     * Returns a one-element list holding the first non-null slot, in the order dimGroup,
     * stringFun, fixString, dimGroup2, stringFun2, fixString2, or null when every slot is empty.
     * When both slots are filled, only the first slot's expression is returned.
     */
    @Override
    public List<IExpress> getChildren() {
        if (this.dimGroup != null) {
            return Lists.newArrayList(dimGroup);
        }

        if (this.stringFun != null) {
            return Lists.newArrayList(stringFun);
        }

        if (this.fixString != null) {
            return Lists.newArrayList(fixString);
        }
        if (this.dimGroup2 != null) {
            return Lists.newArrayList(dimGroup2);
        }

        if (this.stringFun2 != null) {
            return Lists.newArrayList(stringFun2);
        }

        if (this.fixString2 != null) {
            return Lists.newArrayList(fixString2);
        }

        return null;
    }

    /**
     * Combines the enlargement members reported by the two nested string functions through
     * getRuleEnlarge and returns them if any exist. Otherwise it falls back to the string-function
     * result for this dimension in the rule's left members, and then to an empty set, so null is
     * never returned.
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        RuleDto ruleDto = evaluator.getRuleDto();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        String dimNumber = getDimNumber();

        // Each set starts empty, so a missing nested function or an empty result still hands
        // getRuleEnlarge two non-null sets.
        Set<String> ruleEnlarge1 = new HashSet<>(16);
        if (this.stringFun != null) {
            Set<String> ruleEnlarge = stringFun.checkRuleEnlarge(evaluator);
            if (CollectionUtils.isNotEmpty(ruleEnlarge)) {
                ruleEnlarge1.addAll(ruleEnlarge);
            }
        }

        Set<String> ruleEnlarge2 = new HashSet<>(16);
        if (this.stringFun2 != null) {
            Set<String> ruleEnlarge = stringFun2.checkRuleEnlarge(evaluator);
            if (CollectionUtils.isNotEmpty(ruleEnlarge)) {
                ruleEnlarge2.addAll(ruleEnlarge);
            }
        }

        Set<String> ruleEnlarge = getRuleEnlarge(ruleEnlarge1, ruleEnlarge2);
        if (CollectionUtils.isNotEmpty(ruleEnlarge)) {
            return ruleEnlarge;
        }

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
