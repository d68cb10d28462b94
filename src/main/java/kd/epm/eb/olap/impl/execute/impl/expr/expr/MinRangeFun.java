package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * MinRange(member, relation): the smallest value of the member over the members the relation gives.
 */
public class MinRangeFun extends RangeFun {

    public MinRangeFun() {
        super(ToolEnum.MinRange, 2, ParseExceptionCatcher::loadMinRangeParam1Error, ParseExceptionCatcher::loadMinRangeParam2Error);
    }

    @Override
    public String toMdx(Environment env) {
        // The MDX is "Min(set,member)", with the set first. Arguments are checked by
        // RangeFun.doCheck.
        return toMdx(env, "Min");
    }
}
