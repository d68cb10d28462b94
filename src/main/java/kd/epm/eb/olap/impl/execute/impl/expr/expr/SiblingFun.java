/*
 * Relation to a member's siblings: RelationFun applies navigate during range analysis and
 * navigateMdx when writing MDX, and both forms leave the member itself out.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.stream.Stream;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * Sibling(dim, member): the other children of the parent of the member.
 */
public class SiblingFun extends RelationFun {

    public SiblingFun() {
        super(RuleFunctionEnum.Sibling);
    }

    public void setMemberExpr(SingleMemberExpr memberExpr) {
        setArg(memberExpr);
    }

    @Override
    protected String navigateMdx(String member) {
        return "Except(" + member + ".Siblings,{" + member + "})";
    }

    @Override
    protected Stream<Member> navigate(Member member) {
        // A member without a parent gives no siblings at all; the filter compares by identity, not
        // by equals.
        return member.getParent() == null ? Stream.empty()
                : member.getParent().getChildren().stream().filter(sibling -> sibling != member);
    }
}
