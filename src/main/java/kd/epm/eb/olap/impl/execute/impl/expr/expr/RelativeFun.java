/*
 * Relation to every member below the ones given: RelationFun calls navigate per member during
 * range analysis and navigateMdx per member when writing MDX.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.stream.Stream;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * Relative(dim, set): all the members below those of the set.
 */
public class RelativeFun extends RelationFun {

    public RelativeFun() {
        super(RuleFunctionEnum.Relative);
    }

    public void setSetExpr(SetFun setExpr) {
        setArg(setExpr);
    }

    @Override
    protected String navigateMdx(String member) {
        return "Except(Descendants(" + member + "),{" + member + "})";
    }

    @Override
    protected Stream<Member> navigate(Member member) {
        // Drops the first entry of getAllMembers, in step with the MDX form, which leaves the
        // member itself out of its descendants.
        return member.getAllMembers().stream().skip(1);
    }
}
