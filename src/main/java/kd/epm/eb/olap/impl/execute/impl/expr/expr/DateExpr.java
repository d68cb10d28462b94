/*
 * Holds a date literal as raw text and renders it in single quotes for MDX, for the alternative
 * string form and as a single String panel. Validation accepts it only inside an IF condition; its
 * type is Date and it contributes no range.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class DateExpr implements IExpress {
    /**
     * Kept unquoted, because every rendering adds the quotes itself; text stored with quotes would
     * show them twice.
     */
    private String OADate;

    public String getOADate() {
        return OADate;
    }

    public void setOADate(String OADate) {
        this.OADate = OADate;
    }

    public DateExpr(String OADate) {
        this.OADate = OADate;
    }

    @Override
    public String toMdx(Environment env) {
        return toString();
    }

    @Override
    public String toString() {
        return "'" + this.OADate + "'";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // The panel key comes from env.createKey(), since a literal has no function key of its
        // own.
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(toString(), null);
        panels.add(panel);
        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        return toString();
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Outside an IF condition this throws a ParseException whose message says dates may only
        // be used in an IF function's condition.
        if (!env.isIfCondition()) {
            throw new ParseException(ResManager.loadKDString("日期只能用在IF函数的条件判断中",
                    "RuleManagePlugin2_99", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Date;
    }

    /**
     * Returns null instead of a range map, so callers get no range from a literal.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(
            Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return null;
    }
}
