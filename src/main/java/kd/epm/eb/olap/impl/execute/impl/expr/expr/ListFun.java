package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.stream.Stream;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * List(dim, set): the members of the set themselves, to be folded over by a range function.
 */
public class ListFun extends RelationFun {

    public ListFun() {
        super(RuleFunctionEnum.List);
    }

    public void setSetFun(SetFun setFun) {
        setArg(setFun);
    }

    @Override
    protected String navigateMdx(String member) {
        // Braces make the single member a one-member set, so a range function folds over it like
        // any other set.
        return "{" + member + "}";
    }

    @Override
    protected Stream<Member> navigate(Member member) {
        // Each member maps only to itself, so List adds no relatives.
        return Stream.of(member);
    }
}
