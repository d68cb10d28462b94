package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * IRR(member, set[, guess]): the internal rate of return of the cash flows the member holds on the
 * members of the set, in their order.
 */
public class IRRFun extends RangeFun {

    public IRRFun() {
        // The count of 3 includes the optional guess, which stays null when it is not given.
        super(ToolEnum.IRR, 3, ParseExceptionCatcher::loadIRR1Error, ParseExceptionCatcher::loadIRR2Error);
    }

    public void setArg2(IExpress guess) {
        setArg(2, guess);
    }

    @Override
    public String toMdx(Environment env) {
        // The MDX puts the set first and the member second, the reverse of the rule's argument
        // order.
        String mdx = "IRR(" + FunSupport.setMdx(env, arg(1)) + "," + arg(0).toMdx(env);
        // Without a guess the call ends after two arguments.
        return mdx + (arg(2) == null ? ")" : "," + arg(2).toMdx(env) + ")");
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The base checks of the member and set run first; the guess is checked only when it is
        // present.
        super.doCheck(env);
        if (arg(2) != null) {
            checkNumeric(env, 2, ParseExceptionCatcher::loadIRR3Error);
        }
    }
}
