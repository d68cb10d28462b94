package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * A literal of a formula (a number, the word null): shown as written, it reads no cell and stands
 * wherever a value may; the places it stands in are checked by BinaryExpr and IfExpr.
 */
abstract class LiteralExpr implements IExpress {

    private final String text;

    LiteralExpr(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Every literal is shown as a plain string panel, with no value attached.
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(text, null);
        return Lists.newArrayList(panel);
    }

    /**
     * Nothing is checked here; where a literal may stand is checked by the expression that holds
     * it.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // A literal reads no cell, so it returns the ignore range rather than a range of members.
        return createIgnoreRange();
    }

    /**
     * No dimension is added (null is skipped by the callers).
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return null;
    }
}
