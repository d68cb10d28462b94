package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.function.Supplier;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;

/**
 * Max(a, b) and Min(a, b): the first of two numbers (members or numbers) when the comparison holds, else
 * the second; they have a short form.
 */
abstract class PickFun extends MathFun {

    private final String comparison;
    private final Supplier<String> error;

    PickFun(ToolEnum tool, String comparison, Supplier<String> error) {
        super(tool, 2);
        this.comparison = comparison;
        this.error = error;
    }

    @Override
    public String toMdx(Environment env) {
        return pick(env, false);
    }

    @Override
    public String toShrekString(Environment env) {
        return pick(env, true);
    }

    private String pick(Environment env, boolean shrek) {
        // Each side is wrapped in parentheses so that an operator inside an argument cannot bind
        // to the comparison. For example, Max(a+b,c) becomes "IIF((a+b) >= (c),(a+b),(c))".
        String a = "(" + (shrek ? arg(0).toShrekString(env) : arg(0).toMdx(env)) + ")";
        String b = "(" + (shrek ? arg(1).toShrekString(env) : arg(1).toMdx(env)) + ")";
        return iif(shrek, a + " " + comparison + " " + b, a, b);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Both arguments must give numbers, and either one failing raises the same error.
        checkNumeric(env, 0, error);
        checkNumeric(env, 1, error);
    }
}
