package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * A property of one member as text (GetNumber, GetName, GetAttribute), e.g.
 * {@code @GetNumber[F1](Entity,@Parent[F2](Entity,`E0101`))}. Text functions may stand where text
 * may (see IExpress.checkStrFuncUsage); the member may be Parent or Ancestor.
 */
public abstract class PropertyFun extends SetFun {

    private final ToolEnum tool;
    private SingleMemberExpr memberExpr;

    protected PropertyFun(ToolEnum tool) {
        this.tool = tool;
    }

    public void setMemberExpr(SingleMemberExpr memberExpr) {
        this.memberExpr = FunSupport.bind(this, memberExpr);
    }

    protected SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    /**
     * The member property read in MDX.
     */
    protected abstract String getProperty();

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }

    @Override
    public String toMdx(Environment env) {
        // The MDX reads the named property of the member, e.g. "<member>.Properties('x')".
        return memberExpr.toMdx(env) + ".Properties('" + getProperty() + "')";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return FunSupport.panels(env, getFunKey(), tool.getCode(), FunSupport.dimName(env, getDimNumber()), memberExpr);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        checkStrFuncUsage(env, tool.getCode());
        // The member's dimension must be in the current dataset. This is checked before the
        // dimension is recorded under the function key.
        if (!env.getCurrentDataSetDimSet().contains(getDimNumber())) {
            ParseExceptionCatcher.throwException4();
        }
        env.addFunRefDimension(getFunKey(), getDimNumber());
        // The member argument is checked with this tool as the special parent. The previous one is
        // restored in finally, even when the check throws.
        ToolEnum spParentTool = env.getSpParentToolEnum();
        env.setSpParentToolEnum(tool);
        try {
            FunSupport.checkArgs(env, this, memberExpr);
        } finally {
            env.setSpParentToolEnum(spParentTool);
        }
    }

    /**
     * The text of a fixed member is the same in every cell; that of a member found from the cell
     * (Parent of the current member...) enlarges a rule over several left members.
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // The exact class is compared, so only a plain SingleMemberExpr counts as fixed and any
        // subclass (Parent, Ancestor...) may enlarge. A null result becomes an empty set, so null
        // is never returned.
        Set<String> enlarge = memberExpr.getClass() == SingleMemberExpr.class ? null
                : getStrFuncRuleEnlarge(evaluator.getRuleDto().getLeftMembers(), getDimNumber());
        return enlarge == null ? Sets.newLinkedHashSet() : enlarge;
    }

    /**
     * Text needs no members.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return createIgnoreRange();
    }
}
