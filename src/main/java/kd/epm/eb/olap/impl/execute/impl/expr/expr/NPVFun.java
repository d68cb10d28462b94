package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * NPV(member, set, rate): the net present value at the rate of the cash flows the member holds on
 * the members of the set, in their order.
 */
public class NPVFun extends RangeFun {

    public NPVFun() {
        super(ToolEnum.NPV, 3, ParseExceptionCatcher::loadNPV1Error, ParseExceptionCatcher::loadNPV2Error);
    }

    public void setArg2(IExpress rate) {
        setArg(2, rate);
    }

    @Override
    public String toMdx(Environment env) {
        // MDX takes NPV(rate, set, member), the reverse of the formula order member, set, rate.
        return "NPV(" + arg(2).toMdx(env) + "," + FunSupport.setMdx(env, arg(1)) + "," + arg(0).toMdx(env) + ")";
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        super.doCheck(env);
        // The rate is checked after the member and set, with the caller's settings already
        // restored, and it must give a number.
        checkNumeric(env, 2, ParseExceptionCatcher::loadNPV3Error);
    }
}
