/*
 * Models a Member function that resolves a string, taken from a dimension group, a nested set
 * function or a fixed string, to a member of this node's dimension. toMdx emits a
 * MemberOfShowNumber call whose extra arguments are the set of all the dimension's members in the
 * rule's view and the dimension's root member. toPanel builds editor panels of the form
 * "@Member(<dimension name>," plus the argument panels and ")". doCheck requires use inside a
 * range function, on a dimension of the current dataset, and on the same dimension as its parent
 * expression. toMdx and getChildren use only the first non-null argument, in the order dimGroup,
 * stringFun, fixString.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;

public class MemberFun extends SingleMemberExpr {
    private MdxMemberExpr dimGroup;
    private SetFun stringFun;
    private StringExpr fixString;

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

    @Override
    public String toMdx(Environment env) {
        // With no rule function under this key, the output is the placeholder
        // "MemberOfShowNumber(,)".
        RuleFunction ruleFunction = env.getFunctionMap().get(getFunKey());
        StringBuilder stringBuilder = new StringBuilder("MemberOfShowNumber(");
        if (ruleFunction == null) {
            stringBuilder.append(",)");
            return stringBuilder.toString();
        } else {
            if (dimGroup != null) {
                Map<String, Object> allVal = ruleFunction.getAllVals();
                String accountRangeMemStr = getDimRangeInfoToString(allVal, FunctionItemEnum.DIMGROUP.getKey(), ',', false, env);
                stringBuilder.append("Value(").append(accountRangeMemStr).append(")");
            } else if (stringFun != null) {
                stringBuilder.append(stringFun.toMdx(env));
            } else if (fixString != null) {
                stringBuilder.append("'").append(fixString.toMdx()).append("'");
            }

            IModelCacheHelper modelCache = env.getModelCache();
            String dimNumber = getDimNumber();
            // The view is the one the rule maps to this dimension, or 0 when the rule has none for
            // it.
            Long viewId = env.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
            Dimension dimension = modelCache.getDimension(dimNumber);
            // Requires a non-empty Account entry among the left members; only the first Account
            // member is used, and only to pick the dataset for an Account dimension.
            String accountMemNum = env.getLeftMembers().get(SysDimensionEnum.Account.getNumber()).iterator().next();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemNum);
            // The shape is MemberOfShowNumber(<arg>,{m1,m2,...},<root>), where the members and
            // root come from the same view.
            stringBuilder.append(",").append(getAllMemberMdx(dimension, viewId, accountMember)).append(",");
            stringBuilder.append(getRootMemberMdx(modelCache, viewId)).append(")");
        }

        return stringBuilder.toString();
    }

    /**
     * Lists every member of the dimension in the view; for the Account dimension, only members
     * whose dataset id equals the given account member's are kept.
     */
    public String getAllMemberMdx(Dimension dimension, Long viewId, Member accountMember) {
        List<Member> allMembers = dimension.getAllMembers(viewId);
        if (dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())) {
            Long datasetId = accountMember.getDatasetId();
            allMembers = allMembers.stream().filter(e -> datasetId.equals(e.getDatasetId()))
                    .collect(Collectors.toList());
        }
        // Each member is written as long-number MDX using the dimension's short number; an empty
        // list yields "{}".
        return allMembers.stream().map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber()))
                .collect(Collectors.joining(",", "{", "}"));
    }

    /**
     * Builds the long-number MDX of the root member of this node's dimension in the given view.
     */
    public String getRootMemberMdx(IModelCacheHelper modelCache, Long viewId) {
        String dimNumber = getDimNumber();
        Dimension dimension = modelCache.getDimension(dimNumber);
        Member rootMember = modelCache.getRootMember(dimNumber, viewId);
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), rootMember.getLongNumber());
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // @Member(示例维度,
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        // For a dimension named D, the opening panel shows "@Member(D,".
        panel1.addShowStringAndValue("@Member(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        IRuleFunction ruleFunction = env.getFunctionMap().get(getFunKey());
        // As in the other string functions, the member panel joins referenced member names with
        // "|" and takes its value from the rule member map, or null.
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
        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        // Unlike Left, the closing panel has only ")", because there is no length argument.
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Outside a range function, a range exception is thrown before any other check runs.
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwRangeException();
        }
        String currentFunDimNumber = getDimNumber();
        if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
            ParseExceptionCatcher.throwException4();
        }
        // The function's dimension is recorded before the parent comparison, so the map handed to
        // getExpressDimNumber already includes this function.
        env.addFunRefDimension(getFunKey(), currentFunDimNumber);

        IExpress parentExpress = env.getParentExpress();
        if (parentExpress != null) {
            // The parent must resolve to the same dimension; a Member on dimension X nested under
            // an expression on dimension Y throws, naming both dimensions.
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress, env.getFunctionRefDimension());
            if (!currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber, getDimNumber());
            }
        }

        if (stringFun != null) {
            // Making this node the parent lets the nested string function's own dimension check
            // compare against this function; it is reset to null afterwards.
            env.setParentExpress(this);
            stringFun.doCheck(env);
            env.setParentExpress(null);
        }
        if (dimGroup != null) {
            checkDimGroup(env, RuleFunctionEnum.Member.getName(), FunctionItemEnum.DIMGROUP, getFunKey());
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return getNewLeftRange(leftRange);
    }

    @Override
    public List<IExpress> getChildren() {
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
        if (stringFun != null) {
            ruleEnlarge = stringFun.checkRuleEnlarge(evaluator);
            // A nested string function that yields no enlarged dimensions makes the whole result
            // empty.
            if (CollectionUtils.isEmpty(ruleEnlarge)) {
                return Sets.newLinkedHashSet();
            }
        }
        // If the rule's left side fixes this dimension to a single member, there is no
        // enlargement; with two or more, or with no entry, the dimension itself is returned. For
        // example, {A,B} on D gives {D}, {A} gives empty, and a missing entry gives {D}.
        Set<String> leftMember = leftMembers.get(dimNumber);
        if (!kd.epm.eb.common.utils.CollectionUtils.isEmpty(leftMember)) {
            if (leftMember.size() <= 1) {
                return Sets.newLinkedHashSet();
            }
        }
        return Sets.newHashSet(dimNumber);
    }
}
