/*
 * Represents one member number on its dimension. toMdx resolves it in the rule's view of that
 * dimension and writes its long-number MDX, and it fails if the member is not found. toPanel shows
 * the member's name or, failing that, the raw number. doCheck validates that the member exists but
 * lets budget period variables through, and analyzeRange gives just that number. The dimension
 * stays null until the enclosing function sets it, and toPanel, doCheck and analyzeRange each
 * allow for that.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * One member, written in backticks in a formula (`M01`); it belongs to the dimension of the
 * function it is an argument of, which sets getDimNumber. Subclasses are functions that give one
 * member.
 */
public class SingleMemberExpr extends SetFun {

    /**
     * The member number as written; on the budget period dimension it may be a variable rather
     * than a member.
     */
    private String memNumber;

    public SingleMemberExpr() {
    }

    public SingleMemberExpr(String memNumber) {
        this.memNumber = memNumber;
    }

    public String getMemNumber() {
        return memNumber;
    }

    @Override
    public FunReturnType getReturnType() {
        // Overrides SetFun's MemberSet: this expression gives a single member, not a set.
        return FunReturnType.Member;
    }

    @Override
    public List<IExpress> getChildren() {
        // Returns null: a plain member has no child expressions.
        return null;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(getDimNumber());
        // Unlike toPanel and doCheck, this looks the member up in the rule's view for the
        // dimension; a dimension missing from the view map passes a null view.
        Member member = modelCache.getMember(getDimNumber(), env.getRuleDto().getViewMap().get(getDimNumber()), memNumber);
        // An unknown member stops MDX generation here with a business exception.
        if (member == null) {
            throw new KDBizException("member not found" + getDimNumber() + ":" + memNumber);
        }
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber());
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Falls back to the raw number when the dimension is unset or no member matches it.
        String show = memNumber;
        if (getDimNumber() != null) {
            Member member = env.getModelCache().getMember(getDimNumber(), null, memNumber);
            if (member != null) {
                show = member.getName();
            }
        }
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(show, null);
        return Lists.newArrayList(panel);
    }

    /**
     * The member must be in its dimension; a budget period variable stands for a period and is
     * resolved when the rule runs.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        String dimNumber = getDimNumber();
        // With no dimension yet there is nothing to check against, so the check passes.
        if (dimNumber == null) {
            return;
        }
        // Only on the budget period dimension may the number be a variable instead of a member.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
            return;
        }
        if (env.getModelCache().getMember(dimNumber, null, memNumber) == null) {
            throw new ParseException(ResManager.loadResFormat("维度“%1”中不存在成员“%2”。", "SingleMemberExpr_0", "epm-eb-olap",
                    dimNumber, memNumber));
        }
    }

    /**
     * The range of a member is that member in its dimension.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // An unset dimension gives an empty map, not null.
        Map<String, Set<String>> range = Maps.newHashMapWithExpectedSize(1);
        if (getDimNumber() != null) {
            range.put(getDimNumber(), Sets.newHashSet(memNumber));
        }
        return range;
    }
}
