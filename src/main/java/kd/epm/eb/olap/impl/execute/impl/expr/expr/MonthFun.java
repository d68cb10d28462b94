/*
 * Builds Month over one date argument: toMdx wraps the argument's MDX in Month(...), and doCheck,
 * through MathFun.checkDate, requires a date argument and allows date metrics in it.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * Month(date): the month (1 to 12) of a date, e.g. of a date metric or of Date(...).
 */
public class MonthFun extends MathFun {

    public MonthFun() {
        super(ToolEnum.Month, 1);
    }

    /**
     * Sets the single argument slot; arg(0) is null until then, and both toMdx and doCheck read
     * it.
     */
    public void setExpress(IExpress express) {
        setArg(0, express);
    }

    @Override
    public String toMdx(Environment env) {
        return "Month(" + arg(0).toMdx(env) + ")";
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        checkDate(env, 0, ParseExceptionCatcher::loadMonthError);
    }
}
