package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;

/**
 * Year(date): the year of a date, e.g. of a date metric or of Date(...).
 */
public class YearFun extends MathFun {

    public YearFun() {
        super(ToolEnum.Year, 1);
    }

    public void setExpress(IExpress express) {
        setArg(0, express);
    }

    @Override
    public String toMdx(Environment env) {
        // The argument's MDX is wrapped in Year().
        return "Year(" + arg(0).toMdx(env) + ")";
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Only checks that argument 0 is a date.
        checkDate(env, 0, null);
    }
}
