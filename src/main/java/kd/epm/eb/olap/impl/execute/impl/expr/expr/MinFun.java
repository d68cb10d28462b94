package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * Min(a, b): the smaller of two numbers.
 */
public class MinFun extends PickFun {

    public MinFun() {
        // Because the comparison is "<=", the first argument wins on a tie.
        super(ToolEnum.Min, "<=", ParseExceptionCatcher::loadMinParam2Error);
    }
}
