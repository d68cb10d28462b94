package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * YearValue(member, 'years', 'period'[, relation]): the member read in the budget period the given
 * number of years away from the period of the cell, in the given period of that year (e.g. 'M12'),
 * or in the same period when none is given; with a relation function, summed over its members.
 */
public class YearValueFun extends MathFun {

    private String yearoffset;
    private String specifiedperiod;

    public YearValueFun() {
        // There are two argument slots: 0 holds the member, and 1 the relation function, which may
        // stay null.
        super(ToolEnum.YearValue, 2);
    }

    public void setMemberExpr(MdxMemberExpr memberExpr) {
        setArg(0, memberExpr);
    }

    public void setFunctionKey(String functionKey) {
        setFunKey(functionKey);
    }

    public void setYearoffset(String yearoffset) {
        this.yearoffset = yearoffset;
    }

    public void setSpecifiedperiod(String specifiedperiod) {
        this.specifiedperiod = specifiedperiod;
    }

    public void setRelationfun(SetFun relationfun) {
        setArg(1, relationfun);
    }

    private int getYears() {
        // A blank offset means 0, and "-1" gives -1. Any other text throws NumberFormatException,
        // which doCheck turns into a parse error.
        return yearoffset == null || yearoffset.trim().isEmpty() ? 0 : Integer.parseInt(yearoffset.trim());
    }

    private String getPeriod() {
        // A null period becomes "", meaning the same period in the other year.
        return specifiedperiod == null ? "" : specifiedperiod.trim();
    }

    /**
     * Sum({PeriodYearOffset(`BP`.CurrentMember,years,'period','modelId')}[*relation],member).
     */
    @Override
    public String toMdx(Environment env) {
        String bpShortNumber = env.getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getShortNumber();
        // For example, years -1, period 'M12', period short number BP and model 7 give
        // "{PeriodYearOffset(`BP`.CurrentMember,-1,'M12','7')}".
        String set = "{PeriodYearOffset(`" + bpShortNumber + "`.CurrentMember," + getYears() + ",'" + getPeriod() + "','"
                + env.getRuleDto().getModelId() + "')}";
        if (arg(1) != null) {
            // With a relation function, the period set is crossed with its members, so the sum
            // runs over every pair.
            set = set + "*" + FunSupport.setMdx(env, arg(1));
        }
        return "Sum(" + set + "," + arg(0).toMdx(env) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return FunSupport.panels(env, getFunKey(), ToolEnum.YearValue.getCode(), arg(0), "'" + yearoffset + "'",
                "'" + getPeriod() + "'", arg(1));
    }

    /**
     * The years are a whole number (none: 0). The member may be of another dataset, whose dimensions that the
     * rule's dataset lacks it must set (checkDateSetDim); the relation function reads that dataset.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        String funcName = ToolEnum.YearValue.getCode();
        try {
            // This call only tests that the offset parses; the value is not used.
            getYears();
        } catch (RuntimeException e) {
            // The error points at parameter 2, the years.
            throw new ParseException(ParseExceptionCatcher.loadFunc2SameParamError(funcName, "2"));
        }
        // setMemberExpr only ever puts an MdxMemberExpr in slot 0, so the cast holds.
        MdxMemberExpr member = (MdxMemberExpr) arg(0);
        member.doCheck(env);
        SetFun relation = (SetFun) arg(1);
        // The relation's dimension is passed so that the dataset check can account for it. Null
        // means there is no relation.
        checkDateSetDim(env, getDimMembers(env, member.getName()), relation == null ? null : relation.getDimNumber(), funcName);
        if (relation != null) {
            checkInRange(env, member, relation);
        }
    }

    /**
     * The members the rule gives under the member key: the main dimension's and the others.
     */
    private List<DimMemberPojo> getDimMembers(CheckEnvironment env, String memberKey) {
        // The rule must hold a formula entry under this key. The main dimension's member comes
        // first in the list.
        FormulaPojo formulaPojo = env.getFormulaPojoMap().get(memberKey);
        List<DimMemberPojo> members = new ArrayList<>();
        members.add(dimMember(env.getMainDimNumber(), formulaPojo.getNumberString()));
        if (formulaPojo.getNotMainMemberList() != null) {
            for (FormulaMembPojo membPojo : formulaPojo.getNotMainMemberList()) {
                members.add(dimMember(membPojo.getDimNumber(), membPojo.getNumberString()));
            }
        }
        return members;
    }

    private static DimMemberPojo dimMember(String dimNumber, String number) {
        DimMemberPojo pojo = new DimMemberPojo();
        pojo.setDimNumber(dimNumber);
        pojo.setNumber(number);
        return pojo;
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        return arg(0).getReturnType(env);
    }

    /**
     * A left period reads the member in the period of the other year, on all the members of the
     * relation function.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> across = new HashMap<>(2);
        // The relation's range is worked out against a fresh left range.
        Map<String, Set<String>> relationRange = arg(1) == null ? null : arg(1).analyzeRange(getNewLeftRange(leftRange), evaluator);
        // A range that holds the "ignore" key contributes none of its members.
        if (relationRange != null && !relationRange.containsKey("ignore")) {
            across.putAll(relationRange);
        }
        String bp = SysDimensionEnum.BudgetPeriod.getNumber();
        // Without a budget period in the left range, no shifted periods are added.
        if (leftRange.get(bp) != null) {
            IModelCacheHelper modelCache = evaluator.getModelCache();
            Map<String, Long> viewMap = evaluator.getRuleDto().getViewMap();
            // A rule with no view map reads the periods with a null view.
            Long viewId = viewMap == null ? null : viewMap.get(bp);
            // The set keeps the order of the left periods. Two left periods that shift to the same
            // target are kept once.
            Set<String> periods = new LinkedHashSet<>();
            for (String period : leftRange.get(bp)) {
                Member member = modelCache.getMemberOffsetByYearOffset(bp, viewId, period, getYears(), getPeriod());
                // A period with no target in the other year is dropped, so the set can end up
                // empty.
                if (member != null) {
                    periods.add(member.getNumber());
                }
            }
            across.put(bp, periods);
        }
        // The shifted periods and the relation's members are passed on to analyzeAcross.
        return analyzeAcross(leftRange, evaluator, arg(0), across);
    }
}
