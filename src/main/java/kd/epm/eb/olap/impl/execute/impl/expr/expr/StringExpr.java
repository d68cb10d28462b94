/*
 * Represents a text literal in a rule expression, keeping the raw text in name and quoting it on
 * output. In date contexts it tries to parse the text as a date. A parsed date becomes an OA date
 * for Shrek output, a Date(...) value for date-metric MDX, and a Date return type. doCheck only
 * admits the literal where text is allowed.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.DateProxy;

/**
 * 文本
 */
public class StringExpr implements IExpress {
    /**
     * Raw literal text without quotes. The no-argument constructor leaves it null, in which case
     * toString also returns null.
     */
    private String name = null;

    public String getName() {
        return name;
    }

    public StringExpr() {
        super();
    }

    public StringExpr(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String toMdx(Environment env) {
        return "'" + toMdx() + "'";
    }

    @Override
    public String toShrekString(Environment env) {
        String shrekString = toMdx();
        // env may be null, giving just the quoted text. When the left side returns a Date and the
        // text parses to an OA date, that date string is quoted instead.
        if (env != null && FunReturnType.Date == env.getLeftReturnType()) {
            DateExpr parse = DateProxy.parse2StringExpr(name);
            String OADate = parse.getOADate();
            if (OADate != null) {
                shrekString = OADate;
            }
        }
        return "'" + shrekString + "'";
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return createIgnoreRange();
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        FunReturnType returnType = FunReturnType.String;
        // Date is reported only for a date metric outside an IF condition, and only when the text
        // parses to an OA date; every other case stays String.
        if (env.isDateMetricDataType() && !env.isIfCondition()) {
            DateExpr parse = DateProxy.parse2StringExpr(name);
            if (parse.getOADate() != null) {
                returnType = FunReturnType.Date;
            }
        }
        return returnType;
    }

    /**
     * Uses the same parse rule as getReturnType(CheckEnvironment), with the date context supplied
     * by the caller as a flag.
     */
    public FunReturnType getDateMetReturnType(boolean isDateReturnType) {
        FunReturnType returnType = FunReturnType.String;
        if (isDateReturnType) {
            DateExpr parse = DateProxy.parse2StringExpr(name);
            if (parse.getOADate() != null) {
                returnType = FunReturnType.Date;
            }
        }
        return returnType;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        //只能用在IF条件、日期函数、文本或日期赋值中
        if (!env.isIfCondition() && !env.isDateFun() && !env.isTextOrEnumMetricDataType()
                && !env.isDateMetricDataType()) {
            // Any other context aborts the check by throwing rather than by returning a result.
            throw new ParseException(ResManager.loadKDString("文本只能用在IF函数的条件判断或者文本赋值或者日期赋值中",
                    "RuleManagePlugin2_97", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the text unquoted; callers that embed it, such as RightFun, add their own quotes.
     */
    public String toMdx() {
        return name;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // A single String panel under a fresh environment key shows the text with no value.
        ExprPanel panel1 = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel1.addShowStringAndValue(name,null);
        panels.add(panel1);
        return panels;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Returns null rather than an empty set; callers such as BinaryExpr treat null as no
        // enlargement.
        return null;
    }

    public String toDateMetMdx(Environment env) {
        String mdx = "'" + toMdx() + "'";
        // Only a Date left side triggers conversion. For a parsed date with time 1000 ms the
        // result is Date(1000.0), and unparseable text stays quoted.
        if (env.getLeftReturnType() == FunReturnType.Date) {
            Date date = ConvertUtils.formatDate2Rule(name);
            if (date != null) {
                mdx = "Date(" + date.getTime() + ".0)";
            }
        }
        return mdx;
    }

    @Override
    public boolean checkRightHasNumber() {
        return true;
    }

}
