package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * Max(a, b): the larger of two numbers.
 */
public class MaxFun extends PickFun {

    public MaxFun() {
        // Because the comparison is ">=", the first argument wins on a tie.
        super(ToolEnum.Max, ">=", ParseExceptionCatcher::loadMaxParam2Error);
    }
}
