/*
 * Wraps one member expression of a dimension. toMdx appends .Parent to its MDX, and toPanel shows
 * the function key, the dimension name and the member. analyzeRange maps each member found to that
 * member's parent. doCheck first checks where Parent is used, then the dimension, then the member
 * argument.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * Parent(dim, member): the parent of the member, used in a range function or in GetNumber/GetName.
 */
public class ParentFun extends SingleMemberExpr {

    private SingleMemberExpr memberExpr;

    public void setMemberExpr(SingleMemberExpr memberExpr) {
        // Bound through FunSupport.bind, whose result is kept; toMdx and doCheck read this field,
        // so it must be set first.
        this.memberExpr = FunSupport.bind(this, memberExpr);
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }

    @Override
    public String toMdx(Environment env) {
        return memberExpr.toMdx(env) + ".Parent";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return FunSupport.panels(env, getFunKey(), RuleFunctionEnum.Parent.getName(), FunSupport.dimName(env, getDimNumber()), memberExpr);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        checkRangeAndGetNumberGetNameContain(env, RuleFunctionEnum.Parent.getName());
        FunSupport.checkDimension(env, this, getDimNumber());
        FunSupport.checkArgs(env, this, memberExpr);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // A member with no parent yields an empty stream and so contributes no member of its own.
        return FunSupport.mapMembers(getNewLeftRange(leftRange), evaluator, getDimNumber(), memberExpr,
                member -> member.getParent() == null ? Stream.empty() : Stream.of(member.getParent()));
    }
}
