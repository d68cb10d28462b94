package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * A math function of the rule editor's tool bar (SumRange, Max, ABS, Month, IRR...): a number worked
 * out from its arguments, kept by position (RangeFun: those read over a member set). Only Max, Min
 * and ABS have a short form.
 */
public abstract class MathFun extends AbstractFun {

    private final ToolEnum tool;
    private final List<IExpress> args;

    protected MathFun(ToolEnum tool, int size) {
        this.tool = tool;
        // The list is filled with nulls up to the size, so setArg can place an argument by
        // position in any order. An argument that is never set stays null.
        this.args = new ArrayList<>(Collections.nCopies(size, null));
    }

    public void setArgs(List<IExpress> args) {
        // More arguments than the size given to the constructor throw IndexOutOfBoundsException
        // from List.set.
        for (int i = 0; i < args.size(); i++) {
            setArg(i, args.get(i));
        }
    }

    protected IExpress arg(int index) {
        return args.get(index);
    }

    protected void setArg(int index, IExpress express) {
        args.set(index, express);
    }

    @Override
    public List<IExpress> getChildren() {
        // Unset arguments are left out, so the result never holds null.
        return args.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toShrekString(Environment env) {
        // This always throws: a math function has no short form, so the rule must be computed as
        // MDX. Only PickFun overrides this.
        throw new KDBizException(ResManager.loadResFormat("函数%1不能由OLAP服务端计算，规则须按MDX计算。", "MathFun_0", "epm-eb-olap",
                tool.getCode()));
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return FunSupport.panels(env, null, tool.getCode(), args.toArray());
    }

    /**
     * The members any argument needs.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Each argument's range is unioned in turn. With no arguments the result stays null.
        Map<String, Set<String>> range = null;
        for (IExpress arg : getChildren()) {
            range = RangeMapUtils.union(evaluator.getDimensionNum(), range, arg.analyzeRange(getNewLeftRange(leftRange), evaluator));
        }
        return range;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // An argument that gives null adds no dimension. The result is never null: it is empty
        // when nothing enlarges, and it keeps insertion order.
        Set<String> enlarge = Sets.newLinkedHashSet();
        for (IExpress arg : getChildren()) {
            Set<String> argEnlarge = arg.checkRuleEnlarge(evaluator);
            if (argEnlarge != null) {
                enlarge.addAll(argEnlarge);
            }
        }
        return enlarge;
    }

    /**
     * "IIF(c,a,b)" in MDX, "(c ? a : b)" in the short form.
     */
    protected static String iif(boolean shrek, String condition, String then, String otherwise) {
        return shrek ? "(" + condition + " ? " + then + " : " + otherwise + ")" : "IIF(" + condition + "," + then + "," + otherwise + ")";
    }

    /**
     * Checks an argument, which must give a number.
     */
    protected void checkNumeric(CheckEnvironment env, int index, Supplier<String> error) {
        checkType(env, index, FunReturnType.Numeric, error);
        arg(index).doCheck(env);
    }

    /**
     * Checks an argument, which must give a date; date metrics may be read in it. Without an error of
     * its own the general one of ParseUtils.checkReturnIsDate is raised.
     */
    protected void checkDate(CheckEnvironment env, int index, Supplier<String> error) {
        // The flag is saved and restored in finally, so year and month metrics are allowed only
        // inside this argument, even when the check throws.
        boolean yearOrMonth = env.isYearOrMonth();
        env.setYearOrMonth(true);
        try {
            if (error == null) {
                ParseUtils.checkReturnIsDate(arg(index), env);
            } else {
                checkType(env, index, FunReturnType.Date, error);
            }
            arg(index).doCheck(env);
        } finally {
            env.setYearOrMonth(yearOrMonth);
        }
    }

    /**
     * Checks arguments inside this function, where relation functions may be used (a range function,
     * see ToolEnum.rangeFunctionBoolean), in the dataset of the member read.
     */
    protected void checkInRange(CheckEnvironment env, MdxMemberExpr member, IExpress... checked) {
        // The three settings are saved first and restored in finally, so later siblings see the
        // caller's settings even after a ParseException.
        ToolEnum parentTool = env.getParentToolEnum();
        Long rangeDataSetId = env.getRangeDataSetId();
        IExpress parent = env.getParentExpress();
        env.setParentToolEnum(tool);
        env.setParentExpress(null);
        try {
            // The range dataset comes from the name of the member read. It is set inside the try,
            // so it is restored even if the lookup throws.
            env.setRangeDataSetId(getRangeDatasetId(env, member.getName()));
            for (IExpress express : checked) {
                express.doCheck(env);
            }
        } finally {
            env.setParentToolEnum(parentTool);
            env.setRangeDataSetId(rangeDataSetId);
            env.setParentExpress(parent);
        }
    }

    protected void checkType(CheckEnvironment env, int index, FunReturnType type, Supplier<String> error) {
        // The error supplier is called only on a mismatch.
        if (arg(index).getReturnType(env) != type) {
            throw new ParseException(error.get());
        }
    }

    /**
     * What a member read across other members needs: it is analysed with the members of across in
     * place of the left ones, and the left members of those dimensions are kept, as each left cell
     * reads all of them.
     */
    protected Map<String, Set<String>> analyzeAcross(Map<String, Set<String>> leftRange, Evaluator evaluator, IExpress member,
            Map<String, Set<String>> across) {
        // An across map holding the "ignore" key counts as none: the member is analysed with the
        // left range alone, and its result is returned as is.
        boolean hasAcross = across != null && !across.containsKey("ignore");
        Map<String, Set<String>> probe = getNewLeftRange(leftRange);
        if (hasAcross) {
            probe.putAll(across);
        }
        Map<String, Set<String>> result = member.analyzeRange(probe, evaluator);
        if (result == null || result.isEmpty() || !hasAcross) {
            return result;
        }
        // The member's result is copied before its dimensions are replaced.
        result = new HashMap<>(result);
        for (String dimNumber : across.keySet()) {
            // For example, with left BudgetPeriod {P2,P3} and across {P1,P2}, the member is
            // analysed on P1 and P2. The result's BudgetPeriod is then set back to {P2,P3}. An
            // across dimension that is absent from the left range is removed.
            if (leftRange.containsKey(dimNumber)) {
                result.put(dimNumber, new HashSet<>(leftRange.get(dimNumber)));
            } else {
                result.remove(dimNumber);
            }
        }
        return result;
    }
}
