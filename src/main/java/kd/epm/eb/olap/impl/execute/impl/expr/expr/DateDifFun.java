package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Arrays;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * DateDif(start, end, unit): the whole years ('Y'), months ('M') or days ('D') from one date to
 * another.
 */
public class DateDifFun extends MathFun {

    public DateDifFun(IExpress start, IExpress end, IExpress unit) {
        super(ToolEnum.DateDif, 3);
        setArg(0, start);
        setArg(1, end);
        setArg(2, unit);
    }

    @Override
    public String toMdx(Environment env) {
        // Arguments are passed in the rule's own order, with the unit as the third.
        return "DateDif(" + arg(0).toMdx(env) + "," + arg(1).toMdx(env) + "," + arg(2).toMdx(env) + ")";
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        checkDate(env, 0, null);
        checkDate(env, 1, null);
        IExpress unit = arg(2);
        // The unit must be a literal string, compared without case, so 'y' and 'Y' are both
        // accepted; a unit built by an expression is rejected.
        if (!(unit instanceof StringExpr) || !Arrays.asList("Y", "M", "D").contains(((StringExpr) unit).getName().toUpperCase())) {
            // The error names the third parameter, the unit.
            throw new ParseException(ParseExceptionCatcher.loadFunc2SameParamError(ToolEnum.DateDif.getCode(), "3"));
        }
    }
}
