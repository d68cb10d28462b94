/*
 * Models a Date function whose argument is either a nested set function (a period member, a period
 * variable, the current member or another function) or a date string, and turns it into MDX,
 * editor panels and range information. The nested function receives this function's dimension
 * number when it is assigned. toMdx resolves period members and period variables through the model
 * cache and a period-variable query. It emits either a millisecond timestamp or a relative
 * CurrentMember.Lead offset. doCheck marks the environment as inside a Date function while the
 * argument is validated.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class DateFun extends SetFun {

    private SetFun setFun;
    private StringExpr expr;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(setFun);
    }

    public StringExpr getExpr() {
        return expr;
    }

    public void setExpr(StringExpr expr) {
        this.expr = expr;
    }

    /**
     * Copies this function's dimension number onto the nested function, so setDimNumber must
     * already have been called on this object for the child to receive it.
     */
    public void setSetFun(SetFun fun) {
        fun.setDimNumber(getDimNumber());
        this.setFun = fun;
    }

    public SetFun getSetFun() {
        return setFun;
    }

    /**
     * Chooses the output by argument kind. Current-member and other functions are wrapped as
     * Date(<inner MDX>), and a period variable becomes a Lead offset on the period dimension's
     * current member. A fixed period member or a date string becomes Date(<milliseconds>.0).
     */
    @Override
    public String toMdx(Environment env) {
        if (setFun != null) {
            if (setFun instanceof CurrentMemberFun) {
                return "Date(" + setFun.toMdx(env) + ")";
            } else if (setFun instanceof SingleMemberExpr) {
                String memNumber = ((SingleMemberExpr) setFun).getMemNumber();
                // Period variables are looked up by model id and number to read their offset; an
                // offset of 2 gives Date(`<short number>`.CurrentMember.Lead(2)).
                if (TemplateVarCommonUtil.checkIsVar(memNumber,
                        SysDimensionEnum.BudgetPeriod.getNumber())) {
                    DynamicObject variable = QueryServiceHelper.queryOne("eb_periodvariable",
                            "id,offset",
                            new QFilter("model", "=", env.getModelCache().getModelobj().getId())
                                    .and("number", "=", memNumber).toArray());
                    Dimension dimension = env.getModelCache()
                            .getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                    return "Date(`" + dimension.getShortNumber()
                            + "`.CurrentMember.Lead("
                            + variable.getInt("offset")
                            + "))";
                }

                // A non-variable member is resolved in the BudgetPeriod dimension, and the epoch
                // milliseconds of its period date are emitted.
                Member member = env.getModelCache()
                        .getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                        null, memNumber);
                return "Date(" + member.getPeriodDate().getTime() + ".0)";
            } else {
                return "Date(" + setFun.toMdx(env) + ")";
            }
        } else {
            // Without a set function, the string argument's name is parsed by ConvertUtils.toDate,
            // so expr must be non-null on this path.
            String name = expr.getName();
            Date date = ConvertUtils.toDate(name);
            long time = date.getTime();
            return "Date(" + time + ".0)";
        }
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        String format = "";
        Object mockCalcValue = getFuncMockCalcValue(env);
        // Only a BigDecimal mock result is read as epoch milliseconds and formatted as yyyy-MM-dd.
        // Any other value leaves the shown value empty and registers nothing in the value map.
        if (mockCalcValue instanceof BigDecimal) {
            long time = ((BigDecimal) mockCalcValue).longValue();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            format = sdf.format(new Date(time));

            String funKey = getFunKey();
            handleFuncValueMap(env, funKey, format, "@Date(");
        }

        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // The counter and finalFormat exist because lambdas can capture only effectively final
        // locals. seq is changed inside the second lambda, and format is reassigned above.
        AtomicInteger seq = new AtomicInteger(0);
        String finalFormat = format;
        LambdaUtils.run(() -> {
            // 【Date(
            ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.get(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@Date(", finalFormat);
            exprPanel.addBackStageKeyAndSeq(getFunKey(), seq.get());
            exprPanelList.add(exprPanel);
        });

        if (setFun != null) {
            exprPanelList.addAll(setFun.toPanel(env));
        }
        if (expr != null) {
            exprPanelList.addAll(expr.toPanel(env));
        }
        LambdaUtils.run(() -> {
            // 【)
            seq.incrementAndGet();
            ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.get(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(getFunKey(), seq.get());
            exprPanelList.add(exprPanel);
        });
        return exprPanelList;
    }

    /**
     * The Date tool enum, this expression as parent and the dateFun flag are set before the
     * argument is checked, so nested checks see the Date context.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        env.setParentToolEnum(ToolEnum.Date);
        env.setParentExpress(this);
        env.setDateFun(true);

        if (this.setFun != null) {
            this.setFun.doCheck(env);
        }
        if (this.expr != null) {
            this.expr.doCheck(env);
        }

        // Only the parent express and the tool enum are cleared; the dateFun flag keeps the value
        // set above.
        env.setParentExpress(null);
        env.setParentToolEnum(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(
            Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        // A Date built from a string alone has no set function; its string gives the range.
        return setFun != null ? setFun.analyzeRange(newLeftRange, evaluator) : expr.analyzeRange(newLeftRange, evaluator);
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        return FunReturnType.Date;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Date;
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        return true;
    }
}
