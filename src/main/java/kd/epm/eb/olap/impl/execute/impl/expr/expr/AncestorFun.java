package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * Ancestor(dim, member, level): the member's ancestor on the level (the root is level 1), used in a
 * range function or in GetNumber/GetName.
 */
public class AncestorFun extends SingleMemberExpr {

    /**
     * Only levels 1 to 30 are accepted by doCheck.
     */
    private static final int MAX_LEVEL = 30;

    private SingleMemberExpr memberExpr;
    private int level;

    public void setMemberExpr(SingleMemberExpr memberExpr) {
        this.memberExpr = FunSupport.bind(this, memberExpr);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }

    /**
     * MDX counts levels from 0 at the root.
     */
    @Override
    public String toMdx(Environment env) {
        String shortNumber = env.getModelCache().getDimension(getDimNumber()).getShortNumber();
        // The rule's level 1 is MDX level 0, so level 3 becomes Levels(2).
        return "Ancestor(" + memberExpr.toMdx(env) + ",`" + shortNumber + "`.Levels(" + (level - 1) + "))";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return FunSupport.panels(env, getFunKey(), RuleFunctionEnum.Ancestor.getName(), FunSupport.dimName(env, getDimNumber()),
                memberExpr, level);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        checkRangeAndGetNumberGetNameContain(env, RuleFunctionEnum.Ancestor.getName());
        // The level is checked before the dimension and the member argument.
        if (level < 1 || level > MAX_LEVEL) {
            throw new ParseException(ParseExceptionCatcher.loadAncestorParam3Error());
        }
        FunSupport.checkDimension(env, this, getDimNumber());
        FunSupport.checkArgs(env, this, memberExpr);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return FunSupport.mapMembers(getNewLeftRange(leftRange), evaluator, getDimNumber(), memberExpr, member -> {
            // The walk starts at the parent, so a member never counts as its own ancestor.
            Member ancestor = member.getParent();
            // Parents are climbed while they lie deeper than the level. E.g. from a level-4 member
            // with level 2, the level-3 parent is passed and the level-2 grandparent is kept.
            while (ancestor != null && ancestor.getLevel() > level) {
                ancestor = ancestor.getParent();
            }
            // A member at or above the level has no such ancestor and adds nothing, and neither
            // does a tree that skips the level.
            return ancestor != null && ancestor.getLevel() == level ? Stream.of(ancestor) : Stream.empty();
        });
    }
}
