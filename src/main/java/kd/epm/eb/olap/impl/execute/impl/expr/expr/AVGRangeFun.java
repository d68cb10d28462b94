package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * AVGRange(member, relation): the member averaged over all the members the relation gives, an
 * empty cell counted as 0 (AVGRangeS leaves empty cells out).
 */
public class AVGRangeFun extends RangeFun {

    public AVGRangeFun() {
        super(ToolEnum.AVGRange, 2, ParseExceptionCatcher::loadAVGRange1Error, ParseExceptionCatcher::loadAVGRange2Error);
    }

    @Override
    public String toMdx(Environment env) {
        // Sum over the set divided by a count that includes empty cells, e.g. values 10, empty and
        // 20 give 30 / 3 = 10.
        return toMdx(env, "Sum") + "/Count(" + FunSupport.setMdx(env, arg(1)) + ",INCLUDEEMPTY)";
    }
}
