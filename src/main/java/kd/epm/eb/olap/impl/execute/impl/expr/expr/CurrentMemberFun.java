package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * @CurrMBR[key](Dim): the member of the dimension in the cell being calculated.
 */
public class CurrentMemberFun extends SetFun {

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Member;
    }

    @Override
    public List<IExpress> getChildren() {
        return null;
    }

    @Override
    public String toMdx(Environment env) {
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        return "`" + dimension.getShortNumber() + "`.CurrentMember";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        // getFunKey() + 0 is string concatenation, giving the same key and sequence 0 that
        // FunSupport's text panels use.
        ExprPanel panel = new ExprPanel(getFunKey() + 0, ExprPanelType.String, false);
        panel.addShowStringAndValue("@CurrMBR(" + dimension.getName() + ")", null);
        panel.addBackStageKeyAndSeq(getFunKey(), 0);
        return Lists.newArrayList(panel);
    }

    /**
     * The dimension must be one of the dataset the rule reads.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        if (!env.getCurrentDataSetDimSet().contains(getDimNumber())) {
            ParseExceptionCatcher.throwException4();
        }
        // The dimension is recorded under the function key so that enclosing functions can compare
        // their dimensions with it.
        env.addFunRefDimension(getFunKey(), getDimNumber());
    }

    /**
     * The current member runs over the cells calculated, so its range is the left range.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return getNewLeftRange(leftRange);
    }
}
