package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * MaxRange(member, relation): the largest value of the member over the members the relation gives.
 */
public class MaxRangeFun extends RangeFun {

    public MaxRangeFun() {
        super(ToolEnum.MaxRange, 2, ParseExceptionCatcher::loadMaxRangeParam1Error, ParseExceptionCatcher::loadMaxRangeParam2Error);
    }

    @Override
    public String toMdx(Environment env) {
        // The MDX is "Max(set,member)", with the set first. Arguments are checked by
        // RangeFun.doCheck.
        return toMdx(env, "Max");
    }
}
