/*
 * Range sum: RangeFun holds the two arguments, the member and the set, with one error loader for
 * each parameter, and writes the MDX under the name Sum.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * SumRange(member, relation): the member summed over the members the relation gives, e.g.
 * {@code @SumRange([A1],@Children[F1](Entity,SimpleMemberSetFun))}.
 */
public class SumFun extends RangeFun {

    public SumFun() {
        super(ToolEnum.SumRange, 2, ParseExceptionCatcher::loadSumParam1Error, ParseExceptionCatcher::loadSumParam2Error);
    }

    public void setMemberExpr(MdxMemberExpr memberExpr) {
        setArg0(memberExpr);
    }

    public void setSetExpr(SetFun setExpr) {
        setArg1(setExpr);
    }

    @Override
    public String toMdx(Environment env) {
        // RangeFun builds the MDX from both arguments, using Sum as the function name.
        return toMdx(env, "Sum");
    }
}
