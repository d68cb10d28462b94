/*
 * Defines an MDX function, ToString, that returns the value of its single argument as text. The
 * argument is compiled once, and the string calc built here evaluates it and calls toString on the
 * result each time it runs.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;

public class ToStringFunDef extends FunDefBase {
    public static final ToStringFunDef instance = new ToStringFunDef();

    public ToStringFunDef() {
        super("ToString",
                "ToString(<Value>)",
                "Returns the value by text mem.",
                "fSn");
    }

    public Calc compileCall(
            FunCall call,
            ExpCompiler compiler) throws OlapException {
        final Calc calc = compiler.compile(call.getArg(0));

        return new AbstractStringCalc(call, new Calc[]{calc}) {
            public String evaluateString(Evaluator e) throws OlapException {
                final Object value = calc.evaluate(e);
                // A null argument value gives a null string rather than the text "null".
                if (value == null) {
                    return null;
                }
                return value.toString();
            }
        };
    }
}
