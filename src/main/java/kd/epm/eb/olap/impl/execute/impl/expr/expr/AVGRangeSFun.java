package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * AVGRangeS(member, relation): the member averaged over those members the relation gives that hold a
 * value (MDX Avg leaves empty cells out).
 */
public class AVGRangeSFun extends RangeFun {

    public AVGRangeSFun() {
        super(ToolEnum.AVGRangeS, 2, ParseExceptionCatcher::loadAVGRangeS1Error, ParseExceptionCatcher::loadAVGRangeS2Error);
    }

    @Override
    public String toMdx(Environment env) {
        // No separate Count is needed, because MDX Avg divides only by the cells that hold a
        // value.
        return toMdx(env, "Avg");
    }
}
