package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * A relation function (Children, Relative, Sibling, List): the members reached from each member of
 * its argument on its dimension, e.g. {@code @Children[F1](Entity,SimpleMemberSetFun)}. It may be
 * used only inside a range function (ToolEnum.rangeFunctionBoolean).
 */
public abstract class RelationFun extends SetFun {

    private final RuleFunctionEnum type;
    private SetFun arg;

    protected RelationFun(RuleFunctionEnum type) {
        this.type = type;
    }

    protected void setArg(SetFun arg) {
        // The argument goes through FunSupport.bind before it is kept. The MDX, panel, check and
        // range steps all read the bound argument.
        this.arg = FunSupport.bind(this, arg);
    }

    /**
     * The members reached from one member.
     */
    protected abstract Stream<Member> navigate(Member member);

    /**
     * The MDX of the members reached from one member, given as MDX.
     */
    protected abstract String navigateMdx(String member);

    @Override
    public List<IExpress> getChildren() {
        // The list holds null when no argument was set, since newArrayList accepts null elements.
        return Lists.newArrayList(arg);
    }

    @Override
    public String toMdx(Environment env) {
        // The MDX is built one member at a time: each member of the argument goes through
        // navigateMdx.
        return FunSupport.perMemberMdx(env, this, arg, this::navigateMdx);
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return FunSupport.panels(env, getFunKey(), type.getName(), FunSupport.dimName(env, getDimNumber()), arg);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // A relation outside a range function is rejected before its dimension or argument is
        // checked.
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwRangeException();
        }
        FunSupport.checkDimension(env, this, getDimNumber());
        FunSupport.checkArgs(env, this, arg);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Each member in the argument's range is replaced by the members that navigate reaches
        // from it.
        return FunSupport.mapMembers(getNewLeftRange(leftRange), evaluator, getDimNumber(), arg, this::navigate);
    }
}
