package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * ABS(x): the absolute value of a number; it has a short form.
 */
public class AbsFun extends MathFun {

    public AbsFun() {
        super(ToolEnum.ABS, 1);
    }

    public void setExpress(IExpress express) {
        setArg(0, express);
    }

    @Override
    public String toMdx(Environment env) {
        return "Abs(" + arg(0).toMdx(env) + ")";
    }

    @Override
    public String toShrekString(Environment env) {
        // The argument is bracketed so that "0 - " negates all of it, e.g. a-b gives 0 - (a-b) and
        // not 0 - a-b.
        String x = "(" + arg(0).toShrekString(env) + ")";
        return iif(true, x + " < 0", "0 - " + x, x);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        checkNumeric(env, 0, ParseExceptionCatcher::loadAbsError);
    }
}
