/*
 * Represents a numeric call whose name is carried over to both MDX and the short form. toMdx joins
 * the arguments' MDX with commas as name(a,b), while toShrekString lowercases the name and joins
 * with ", " as name(a, b). doCheck demands exactly two numeric arguments and checks each of them.
 * analyzeRange and checkRuleEnlarge combine what each argument reports.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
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
 * A numeric function that MDX and the short form both know by name, such as Round(value, digits):
 * it is written there with its arguments translated, "Round(a,2)" and "round(a, 2)".
 */
public class OtherFun implements IExpress {

    private final String name;
    private final String functionKey;
    private final String baseStr;
    /**
     * Kept as passed in; doCheck requires two entries, but the other methods work with any count.
     */
    private final List<IExpress> args;

    public OtherFun(String name, String functionKey, String baseStr, List<IExpress> args) {
        this.name = name;
        this.functionKey = functionKey;
        this.baseStr = baseStr;
        this.args = args;
    }

    /**
     * The key in "@Name[key](...)", naming the rule function that holds the call's settings; null
     * when the call has none.
     */
    public String getFunctionKey() {
        return functionKey;
    }

    /**
     * The call as written in the formula.
     */
    public String getBaseStr() {
        return baseStr;
    }

    public List<IExpress> getArgs() {
        return args;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        // E.g. name Round with arguments a and 2 gives Round(a,2); an empty list gives Round().
        return args.stream().map(arg -> arg.toMdx(env)).collect(Collectors.joining(",", name + "(", ")"));
    }

    @Override
    public String toShrekString(Environment env) {
        // Only the name is lowercased; the arguments keep their own short-form text.
        return args.stream().map(arg -> arg.toShrekString(env))
                .collect(Collectors.joining(", ", name.toLowerCase() + "(", ")"));
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return FunSupport.panels(env, null, name, args.toArray());
    }

    /**
     * Round takes a value and a number of digits, both numeric.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        // The count is checked before the types, so a one-argument call fails on the count even
        // when that argument is not numeric.
        if (args.size() != 2) {
            throw new ParseException(ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap", name));
        }
        for (IExpress arg : args) {
            ParseUtils.checkReturnIsNumber(arg, env);
            arg.doCheck(env);
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Stays null when there are no arguments; getNewLeftRange is called once per argument, and
        // RangeMapUtils.union merges each result.
        Map<String, Set<String>> range = null;
        for (IExpress arg : args) {
            range = RangeMapUtils.union(evaluator.getDimensionNum(), range, arg.analyzeRange(getNewLeftRange(leftRange), evaluator));
        }
        return range;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> enlarge = null;
        for (IExpress arg : args) {
            Set<String> argEnlarge = arg.checkRuleEnlarge(evaluator);
            // The first argument's set, which may be null, seeds the result; later ones are merged
            // through getRuleEnlarge.
            enlarge = enlarge == null ? argEnlarge : getRuleEnlarge(enlarge, argEnlarge);
        }
        return enlarge;
    }

    @Override
    public boolean checkRightHasNumber() {
        // Only the first argument decides, e.g. the value in Round(value, digits); an empty list
        // gives false.
        return !args.isEmpty() && args.get(0).checkRightHasNumber();
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        // True if any argument reports a calculated function value.
        return args.stream().anyMatch(IExpress::checkRightHasCalcFuncValue);
    }
}
