package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * A function over the members of one dimension; it gives a member set unless a subclass says
 * otherwise. Member functions have no short form: a rule that holds one is calculated through MDX.
 */
public abstract class SetFun extends AbstractFun {

    private String dimNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    @Override
    public FunReturnType getReturnType() {
        // This is the default for subclasses. SingleMemberExpr overrides it to give a single
        // member.
        return FunReturnType.MemberSet;
    }

    @Override
    public String toShrekString(Environment env) {
        // This always throws, because a set function has no short form. A rule holding one must be
        // computed as MDX, and the message names the concrete class.
        throw new KDBizException(ResManager.loadResFormat("函数%1不能由OLAP服务端计算，规则须按MDX计算。", "SetFun_0", "epm-eb-olap",
                getClass().getSimpleName()));
    }
}
