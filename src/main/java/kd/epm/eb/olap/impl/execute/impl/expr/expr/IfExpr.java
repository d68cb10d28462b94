/*
 * Models a conditional expression with a condition and two optional output branches, and renders
 * it three ways: as an MDX IIF call, as a list of editor display panels, and as a ternary string.
 * It also validates the expression, infers its result type, merges the dimension ranges its
 * branches write to, and decides whether the rule enlarges dimensions. The enlargement check
 * shares state through RuleEnlargeEvaluator: handleConditionEnlarge raises the condition-enlarged
 * flag, checkRuleRealEnlarge later reads it, and the result is written back with setIfHasLarge.
 * Most methods treat a null branch as an empty output rather than as an error.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

public class IfExpr implements IExpress {
    /**
     * doCheck requires the condition to yield Boolean; left is the output when it holds and right
     * the output otherwise, as toShrekString shows; either branch may stay null.
     */
    private IExpress condition = null;
    private IExpress left = null;
    private IExpress right = null;

    public IExpress getCondition() {
        return condition;
    }

    public void setCondition(IExpress condition) {
        this.condition = condition;
    }

    public IExpress getLeft() {
        return left;
    }

    public void setLeft(IExpress left) {
        this.left = left;
    }

    public IExpress getRight() {
        return right;
    }

    public void setRight(IExpress right) {
        this.right = right;
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder mdx = new StringBuilder();
        mdx.append("IIF(");
        // The copy takes every bean property of env, so it differs from env only in the condition
        // flag set next, and env itself is not changed.
        Environment environment = new Environment();
        try {
            BeanUtils.copyProperties(environment, env);
        } catch (Exception e) {
        }
        environment.setCondition(!env.isCondition());
        Environment trueEnv;
        Environment falseEnv;
        // Whichever environment has the condition flag on renders the condition, and the other
        // renders both branches; for example, when env.isCondition() is false, the copy (flag
        // true) renders the condition and env renders the branches.
        if (env.isCondition()) {
            trueEnv = env;
            falseEnv = environment;
        } else {
            trueEnv = environment;
            falseEnv = env;
        }
        mdx.append(condition.toMdx(trueEnv));
        mdx.append(',');
        // Both branches use the non-condition environment, while the original env is passed along
        // so the branch formatting can read its left return type.
        handleOutputExprMdx(env, mdx, falseEnv, left);
        mdx.append(',');
        handleOutputExprMdx(env, mdx, falseEnv, right);
        mdx.append(')');
        return mdx.toString();
    }

    /**
     * Appends one IIF branch: a member output is wrapped in ToString when a String result is
     * expected, a string literal uses its date form when a Date is expected, and a null branch is
     * replaced by the text from handleMainMemMdxByFunVirtualMem.
     */
    private void handleOutputExprMdx(Environment env, StringBuilder mdx, Environment falseEnv, IExpress outputExpr) {
        if (outputExpr != null) {
            FunReturnType leftReturnType = env.getLeftReturnType();
            if ((outputExpr instanceof MdxMemberExpr) && leftReturnType == FunReturnType.String) {
                // 成员输出的mdx值，获取名称
                mdx.append("ToString(").append(outputExpr.toMdx(falseEnv)).append(')');
            } else if (outputExpr instanceof StringExpr && leftReturnType == FunReturnType.Date) {
                // 字符串表达式，是日期
                mdx.append(((StringExpr) outputExpr).toDateMetMdx(falseEnv));
            } else {
                mdx.append(outputExpr.toMdx(falseEnv));
            }
        } else {
            mdx.append(handleMainMemMdxByFunVirtualMem(env));
        }
    }


    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Panels come out in this order: "IF(", condition panels, comma, left, comma, right, ")";
        // keys are drawn from env.createKey in that order.
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel;
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("IF(", null);
        panels.add(panel);
        panels.addAll(condition.toPanel(env));
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(",", null);
        panels.add(panel);
        // A null branch still gets an empty-text panel, so each branch always has a slot between
        // the separators.
        if (left == null) {
            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue("", null);
            panels.add(panel);
        } else {
            panels.addAll(left.toPanel(env));
        }
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(",", null);
        panels.add(panel);
        if (right == null) {
            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue("", null);
            panels.add(panel);
        } else {
            panels.addAll(right.toPanel(env));
        }
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(")", null);
        panels.add(panel);
        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        // Produces text such as "(c ? a : b)"; a null branch is filled by a helper that appends
        // directly to the same builder.
        StringBuilder mdx = new StringBuilder();
        mdx.append("(");
        mdx.append(condition.toShrekString(env));
        mdx.append(" ? ");
        if (left != null) {
            mdx.append(left.toShrekString(env));
        } else {
            handleMainMemShrekStringByFunVirtualMem(env, mdx);
        }
        mdx.append(" : ");
        if (right != null) {
            mdx.append(right.toShrekString(env));
        } else {
            handleMainMemShrekStringByFunVirtualMem(env, mdx);
        }
        mdx.append(')');
        return mdx.toString();
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The adjusted range is computed once and handed unchanged to both branches.
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);

        // left right都为空时，不分析
        if (left == null && right == null){
            return null ;
        }

        if (left == null) {
            return right.analyzeRange(newLeftRange, evaluator);
        }
        if (right == null) {
            return left.analyzeRange(newLeftRange, evaluator);
        }
        // With two branches, the result is the union of both branch ranges, sized by the
        // evaluator's dimension count.
        Map<String, Set<String>> leftMap = left.analyzeRange(newLeftRange, evaluator);
        Map<String, Set<String>> rightMap = right.analyzeRange(newLeftRange, evaluator);
        return RangeMapUtils.union(evaluator.getDimensionNum(), leftMap, rightMap);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Only a BinaryExpr condition is inspected, and it is inspected before the branches
        // because it may raise the evaluator's condition-enlarged flag, which checkRuleRealEnlarge
        // reads below.
        if (condition instanceof BinaryExpr) {
            IExpress conditionLeft = ((BinaryExpr) condition).getLeft();
            IExpress conditionRight = ((BinaryExpr) condition).getRight();
            handleConditionEnlarge(evaluator, conditionLeft, conditionRight);
        }
        // The branches are checked here and then again inside handleOutputEnlarge during
        // checkRuleRealEnlarge.
        if (left != null && right != null) {
            Set<String> leftDim = left.checkRuleEnlarge(evaluator);
            Set<String> rightDim = right.checkRuleEnlarge(evaluator);
            Set<String> ruleEnlarge = getRuleEnlarge(leftDim, rightDim);
            // 如果有动态维度 则 还要判断是否实际扩大了
            checkRuleRealEnlarge(evaluator, ruleEnlarge);
            // 给evaluator设置是否有维度扩展标识
            evaluator.setIfHasLarge(CollectionUtils.isNotEmpty(ruleEnlarge));
            return ruleEnlarge;
        }
        if (left == null && right == null) {
            // No branch means no result, and the evaluator's enlargement flag is left untouched.
            return null;
        }
        IExpress checkExpr = left == null ? right : left;
        Set<String> ruleEnlarge = checkExpr.checkRuleEnlarge(evaluator);
        // 如果有动态维度 则 还要判断是否实际扩大了
        checkRuleRealEnlarge(evaluator, ruleEnlarge);
        // 给evaluator设置是否有维度扩展标识
        evaluator.setIfHasLarge(CollectionUtils.isNotEmpty(ruleEnlarge));
        return ruleEnlarge;
    }

    // 两个分支都没有扩大，或条件没有扩大且有分支为NULL或0时，清空扩大维度
    private void checkRuleRealEnlarge(RuleEnlargeEvaluator evaluator, Set<String> ruleEnlarge) {
        // The set is cleared in place, so the set returned by checkRuleEnlarge is the one emptied;
        // example: condition not enlarged, left is the literal 0 and right enlarges a dimension,
        // so rightEnlarge is not empty and the first test passes, but the zero left branch then
        // clears the set.
        if (evaluator != null && !CollectionUtils.isEmpty(ruleEnlarge)) {
            boolean ifConditionHasLarge = evaluator.isIfConditionHasLarge();
            boolean leftHasNullOrZero = getExpressHasNullOrZero(left);
            boolean rightHasNullOrZero = getExpressHasNullOrZero(right);
            Set<String> leftEnlarge = handleOutputEnlarge(evaluator, left, leftHasNullOrZero);
            Set<String> rightEnlarge = handleOutputEnlarge(evaluator, right, rightHasNullOrZero);
            boolean outputAllNotEnlarge = leftEnlarge.isEmpty() && rightEnlarge.isEmpty();
            if (outputAllNotEnlarge) {
                ruleEnlarge.clear();
                return;
            }
            if (!ifConditionHasLarge && (leftHasNullOrZero || rightHasNullOrZero)) {
                ruleEnlarge.clear();
            }
            return;
        }
    }

    /**
     * A null branch, or one that is a NULL word or a zero, counts as not enlarging; the result is
     * never null, only empty.
     */
    private Set<String> handleOutputEnlarge(RuleEnlargeEvaluator evaluator, IExpress output, boolean hasNullOrZero) {
        Set<String> outputEnlarge = Sets.newLinkedHashSet();
        if (evaluator != null && output != null && !hasNullOrZero) {
            Set<String> enlarge = output.checkRuleEnlarge(evaluator);
            if (CollectionUtils.isNotEmpty(enlarge)) {
                outputEnlarge.addAll(enlarge);
            }
            return outputEnlarge;
        }
        return outputEnlarge;
    }

    private boolean getExpressHasNullOrZero(IExpress express) {
        if (express == null) {
            return false;
        }
        // compareTo is used so 0.00 counts as zero; a number held in any type other than
        // BigDecimal is not treated as zero.
        return isNullWord(express) || express instanceof NumberExpr
                && ((NumberExpr) express).getNumber() instanceof BigDecimal
                && ((BigDecimal) ((NumberExpr) express).getNumber()).compareTo(BigDecimal.ZERO) == 0;
    }

    @Override
    public void checkRuleRealEnlarge(RuleEnlargeEvaluator evaluator) {
        // Dimension numbers are collected into the evaluator's shared set from both sides of a
        // BinaryExpr condition and from each branch, before any nested branches are processed.
        Set<String> ifEnlargeDimNumbers = evaluator.getIfEnlargeDimNumbers();

        if (condition instanceof BinaryExpr) {
            IExpress conditionLeft = ((BinaryExpr) condition).getLeft();
            IExpress conditionRight = ((BinaryExpr) condition).getRight();

            addRuleEnlargeDims(evaluator, ifEnlargeDimNumbers, conditionLeft);
            addRuleEnlargeDims(evaluator, ifEnlargeDimNumbers, conditionRight);
        }
        addRuleEnlargeDims(evaluator, ifEnlargeDimNumbers, left);
        addRuleEnlargeDims(evaluator, ifEnlargeDimNumbers, right);

        // 分支有IFEXPR或二元运算符即+-*/ 则中解析计算每个主体的扩大结果
        checkRuleRealEnlargeByOutput(evaluator, left);
        checkRuleRealEnlargeByOutput(evaluator, right);
    }


    private void checkRuleRealEnlargeByOutput(RuleEnlargeEvaluator evaluator, IExpress output) {
        // Only nested conditionals and binary operations are recursed into; other branch kinds add
        // nothing beyond the collection above.
        if ((output instanceof IfExpr) || (output instanceof BinaryExpr)) {
            output.checkRuleRealEnlarge(evaluator);
        }
    }


    private void handleConditionEnlarge(RuleEnlargeEvaluator evaluator, IExpress conditionLeft, IExpress conditionRight) {
        // Without an evaluator there is nowhere to record the flag, so nothing is computed.
        if (evaluator == null) {
            return;
        }

        Set<String> conditionLeftEnlarge = getExpressEnlarge(evaluator, conditionLeft);

        Set<String> conditionRightEnlarge = getExpressEnlarge(evaluator, conditionRight);

        boolean conditionLeftIsNumOrStr = isConditionIsNumOrStr(conditionLeft);

        boolean conditionRightIsNumOrStr = isConditionIsNumOrStr(conditionRight);

        // 一边为数值或字符串而另一边有扩大，或两边都有扩大时，条件视为扩大
        boolean conditionLarge =
                (conditionLeftIsNumOrStr && !conditionRightEnlarge.isEmpty())
                        || (!conditionLeftEnlarge.isEmpty() && conditionRightIsNumOrStr)
                        || (!conditionLeftEnlarge.isEmpty() && !conditionRightEnlarge.isEmpty());
        // The flag is only ever set to true here, never reset, so within the shown code it stays
        // raised for later checks that use the same evaluator; for example, a number literal
        // compared with a side that enlarges one dimension raises it.
        if (conditionLarge) {
            evaluator.setIfConditionHasLarge(true);
        }
    }

    private boolean isConditionIsNumOrStr(IExpress condition) {
        // WordExpr includes the NULL word, so a comparison with NULL counts as having a literal
        // side.
        return condition instanceof NumberExpr || condition instanceof WordExpr;
    }


    private Set<String> getExpressEnlarge(RuleEnlargeEvaluator evaluator, IExpress condition) {
        Set<String> conditionEnlarge = Sets.newLinkedHashSet();
        if (condition != null) {
            Set<String> enlarge = condition.checkRuleEnlarge(evaluator);
            if (CollectionUtils.isNotEmpty(enlarge)) {
                conditionEnlarge.addAll(enlarge);
            }
        }
        return conditionEnlarge;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The condition must be a BinaryExpr, OtherFun or IsAttributeFun, and must also yield
        // Boolean; either failure throws ParseException.
        if (!(getCondition() instanceof BinaryExpr)
                && !(getCondition() instanceof OtherFun)
                && !(getCondition() instanceof IsAttributeFun)) {
            throw new ParseException(ResManager.loadKDString("解析出错,IF表达式的条件不是二元表达式。", "RuleManagePlugin2_45", "epm-eb-formplugin", new Object[0]));
        }

        FunReturnType returnType = getCondition().getReturnType(env);
        if (returnType != FunReturnType.Boolean) {
            throw new ParseException(ResManager.loadResFormat("解析出错,IF表达式的条件表达式不是逻辑比较符：“%1”。",
                    "RuleManagePlugin2_43", "epm-eb-formplugin", new Object[0]));
        }

        // 标记正在校验IF条件
        env.setIfCondition(true);
        // 条件校验
        checkConditionReturnType(env);

        getCondition().doCheck(env);
        env.setIfCondition(false);

        // Each present branch is checked for an allowed return type before its own doCheck runs.
        if (getLeft() != null) {
            ParseUtils.checkReturnIsNumberOrNullOrStrOrDate(getLeft(), env);
            getLeft().doCheck(env);
        }
        if (getRight() != null) {
            ParseUtils.checkReturnIsNumberOrNullOrStrOrDate(getRight(), env);
            getRight().doCheck(env);
        }
        // 2边只要一边为空 则说明有空的地方 就做标识
        if (BooleanUtils.isFalse(env.isIfHasNotParam()) && (getLeft() == null || getRight() == null)) {
            env.setIfHasNotParam(true);
        }
    }

    /**
     * Only BinaryExpr conditions have their two sides compared; the other allowed condition kinds
     * skip this step.
     */
    private void checkConditionReturnType(CheckEnvironment env) {
        if (getCondition() instanceof BinaryExpr) {
            IExpress conditionLeft = ((BinaryExpr) getCondition()).getLeft();
            IExpress conditionRight = ((BinaryExpr) getCondition()).getRight();
            FunReturnType conditionLeftReturnType = conditionLeft.getReturnType(env);
            FunReturnType conditionRightReturnType = conditionRight.getReturnType(env);
            AbstractOper operType = ((BinaryExpr) getCondition()).getOperType();
            // 日期类型度量下，字符串按日期类型处理
            if (env.isDateMetricDataType()) {
                if (conditionLeft instanceof StringExpr && !(conditionRight instanceof StringExpr)) {
                    conditionLeftReturnType = ((StringExpr) conditionLeft).getDateMetReturnType(conditionRightReturnType == FunReturnType.Date);
                } else if (conditionRight instanceof StringExpr && !(conditionLeft instanceof StringExpr)) {
                    conditionRightReturnType = ((StringExpr) conditionRight).getDateMetReturnType(conditionLeftReturnType == FunReturnType.Date);
                }
            }
            // 处理NULL 判空使用
            if (isNullWord(conditionLeft) || isNullWord(conditionRight)) {
                return;
            }

            // Otherwise both sides must have exactly the same type; Number compared with String
            // throws with both type names and the operator in the message.
            if (conditionLeftReturnType != conditionRightReturnType) {
                throw new ParseException(ResManager.loadResFormat("不能跨数据类型进行比较或加减(%1 %2 %3)",
                        "RuleManagePlugin2_106", "epm-eb-formplugin", new Object[]{conditionLeftReturnType.getName(), operType.getOper(), conditionRightReturnType.getName()}));
            }
        }
    }

    private boolean isNullWord(IExpress iExpress) {
        // The match ignores case, so NULL, null and Null all qualify.
        return iExpress instanceof WordExpr && ((WordExpr) iExpress).getName().equalsIgnoreCase("null");
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        // With no branches, the type comes from the environment's metric data type.
        if (left == null && right == null) {
            return FunReturnType.getType(env.getMetricDataType());
        }
        if (left != null && right != null) {
            FunReturnType returnType = left.getReturnType(env);
            // A Word-typed left branch, such as a NULL literal, defers to the right branch's type.
            if (FunReturnType.Word == returnType) {
                return right.getReturnType(env);
            }
            return returnType;
        }
        IExpress express = left == null ? right : left;
        return express.getReturnType(env);
    }


    @Override
    public FunReturnType getReturnType() {
        // Applies the same Word fallback as the environment overload, reading the left branch
        // first.
        FunReturnType returnType = left.getReturnType();
        if (FunReturnType.Word == returnType) {
            return right.getReturnType();
        }
        return returnType;
    }

    @Override
    public boolean checkRightHasNumber() {
        // True if either present branch reports it; the condition is not consulted.
        boolean leftHave = getLeft() != null && getLeft().checkRightHasNumber();
        boolean rightHave = getRight() != null && getRight().checkRightHasNumber();
        return leftHave || rightHave;
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        // Same rule as checkRightHasNumber: either present branch suffices and the condition is
        // ignored.
        boolean leftHave = getLeft() != null && getLeft().checkRightHasCalcFuncValue();
        boolean rightHave = getRight() != null && getRight().checkRightHasCalcFuncValue();
        return leftHave || rightHave;
    }
}
