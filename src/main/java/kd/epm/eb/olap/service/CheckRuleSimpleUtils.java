package kd.epm.eb.olap.service;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbsFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MathFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AssignmentOper;
import kd.epm.eb.olap.service.enums.CheckResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Decides whether the OLAP server can compute a rule from its short form or the rule needs the MDX engine.
 */
public final class CheckRuleSimpleUtils {

    private CheckRuleSimpleUtils() {
    }

    /**
     * OlapCalc for a rule "member = expression" that writes one member of its main dimension, names a metric on
     * its left side, does not run on non-leaf cells only, and whose right side is made only of what writes a short
     * form (members, numbers, text, dates, null, operators, IF, Round, Max, Min, ABS), with right items read as
     * written (not shifted or given by a function per cell); period offsets are fine, as the calculation splits them
     * by period.
     * AlgoCalc otherwise: functions over members (they write no short form) and the rest need the MDX engine.
     */
    public static CheckResult check(IModelCacheHelper modelCache, RuleDto ruleDto) {
        // Rules that run on non-leaf cells only, and rules with a blank formula, always go to the
        // MDX engine.
        if (ruleDto.getNewLeafFeature() == LeafFeature.NOTLEAF || StringUtils.isBlank(ruleDto.getFormulaString())) {
            return CheckResult.AlgoCalc;
        }
        Dimension mainDimension = modelCache.getDimension(ruleDto.getMainDimensionId());
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        // The left side needs exactly one member of the main dimension and at least one metric
        // member.
        if (mainDimension == null || leftMembers == null
                || CollectionUtils.size(leftMembers.get(mainDimension.getNumber())) != 1
                || CollectionUtils.isEmpty(leftMembers.get(SysDimensionEnum.Metric.getNumber()))) {
            return CheckResult.AlgoCalc;
        }
        // A single shifted, looped or function-given item, or one with skipped dimensions, sends
        // the whole rule to AlgoCalc. The list must not be null.
        for (RuleRightItemDto item : ruleDto.getRuleRightItemDto()) {
            if (item.isPeriodshift() || item.isLoop() || StringUtils.isNotBlank(item.getRefFunctionKey())
                    || CollectionUtils.isNotEmpty(item.getSkipDimList())) {
                return CheckResult.AlgoCalc;
            }
        }
        IExpress expr = AlgoCalcUtils.getExpress(ruleDto.getFormulaString());
        // The top has to be a binary expression. A bare expression with no assignment goes to
        // AlgoCalc.
        if (!(expr instanceof BinaryExpr)) {
            return CheckResult.AlgoCalc;
        }
        BinaryExpr assignment = (BinaryExpr) expr;
        // The left side must be a plain member, and the operator "=" itself.
        boolean simple = assignment.getOperType() instanceof AssignmentOper
                && assignment.getLeft() instanceof MdxMemberExpr && writesShortForm(assignment.getRight());
        return simple ? CheckResult.OlapCalc : CheckResult.AlgoCalc;
    }

    /** Whether the expression and all its parts write the short form (an IF's missing branch keeps the cell's value). */
    private static boolean writesShortForm(IExpress expr) {
        // Null is an empty IF output, which keeps the cell's value.
        if (expr == null) {
            return true;
        }
        if (expr instanceof BinaryExpr) {
            return writesShortForm(((BinaryExpr) expr).getLeft()) && writesShortForm(((BinaryExpr) expr).getRight());
        }
        if (expr instanceof IfExpr) {
            IfExpr ifExpr = (IfExpr) expr;
            // An IF needs its condition, but either output may be empty.
            return ifExpr.getCondition() != null && writesShortForm(ifExpr.getCondition())
                    && writesShortForm(ifExpr.getLeft()) && writesShortForm(ifExpr.getRight());
        }
        if (expr instanceof OtherFun) {
            return ((OtherFun) expr).getArgs().stream().allMatch(CheckRuleSimpleUtils::writesShortForm);
        }
        if (expr instanceof AbsFun || expr instanceof MaxFun || expr instanceof MinFun) {
            // Relies on ABS, Max and Min all being MathFun.
            return ((MathFun) expr).getChildren().stream().allMatch(CheckRuleSimpleUtils::writesShortForm);
        }
        // Anything else returns false, which sends the rule to AlgoCalc. This includes every other
        // function.
        return expr instanceof MdxMemberExpr || expr instanceof NumberExpr || expr instanceof WordExpr
                || expr instanceof StringExpr || expr instanceof DateExpr;
    }
}
