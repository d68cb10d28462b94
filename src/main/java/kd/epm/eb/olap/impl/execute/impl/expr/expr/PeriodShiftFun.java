package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * PeriodShift(member, n): the member read n budget periods away from the period of the cell (n &lt; 0:
 * earlier), e.g. @PeriodShift([A1],-1) reads the period before.
 */
public class PeriodShiftFun extends MathFun {

    public PeriodShiftFun() {
        super(ToolEnum.PeriodShift, 2);
    }

    private int getOffset() {
        // The cast relies on doCheck having required a NumberExpr. intValueExact still throws
        // ArithmeticException for a whole number outside the int range.
        return ((NumberExpr) arg(1)).getNumber().intValueExact();
    }

    /**
     * The member's MDX written with the shift, see MdxMemberExpr.
     */
    @Override
    public String toMdx(Environment env) {
        Integer periodShift = env.getPeriodShift();
        // The shift is placed on the environment only while the member's MDX is written. The
        // previous shift is restored in finally, so members written later are not shifted by it.
        env.setPeriodShift(getOffset());
        try {
            return arg(0).toMdx(env);
        } finally {
            env.setPeriodShift(periodShift);
        }
    }

    /**
     * The shift is a whole number written in the formula.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        // stripTrailingZeros lets -1.00 pass with scale 0, while 2.5 keeps scale 1 and fails. Only
        // the member is checked further.
        if (!(arg(1) instanceof NumberExpr) || ((NumberExpr) arg(1)).getNumber().stripTrailingZeros().scale() > 0) {
            throw new ParseException(ParseExceptionCatcher.loadPeriodShift2Error());
        }
        arg(0).doCheck(env);
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        // The type is whatever the shifted member gives.
        return arg(0).getReturnType(env);
    }

    /**
     * A left period reads the member in the period n away.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        String bp = SysDimensionEnum.BudgetPeriod.getNumber();
        Set<String> periods = leftRange.get(bp);
        // With no budget period on the left, the member is analysed unshifted.
        if (periods == null) {
            return arg(0).analyzeRange(getNewLeftRange(leftRange), evaluator);
        }
        IModelCacheHelper modelCache = evaluator.getModelCache();
        Set<String> shifted = new LinkedHashSet<>();
        for (String period : periods) {
            Member member = modelCache.getMemberOffset(bp, period, getOffset());
            // A period whose member n away is null is dropped from the shifted set.
            if (member != null) {
                shifted.add(member.getNumber());
            }
        }
        Map<String, Set<String>> across = new HashMap<>(1);
        across.put(bp, shifted);
        // The member is read on the shifted periods, and the left periods are put back in the
        // result.
        return analyzeAcross(leftRange, evaluator, arg(0), across);
    }
}
