package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.stream.Stream;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * Children(dim, set): the children of the members of the set.
 */
public class ChildrenFun extends RelationFun {

    public ChildrenFun() {
        super(RuleFunctionEnum.Children);
    }

    public void setSetExpr(SetFun setExpr) {
        setArg(setExpr);
    }

    @Override
    protected String navigateMdx(String member) {
        return member + ".Children";
    }

    @Override
    protected Stream<Member> navigate(Member member) {
        return member.getChildren().stream();
    }
}
