/*
 * Crosses two member sets that lie on two different dimensions. The first set is bound through
 * FunSupport to this function's own dimension, and the second takes dimNumber2 if it has none.
 * toMdx writes a Crossjoin of the two sets, and doCheck checks each set against its own dimension.
 * analyzeRange files each child's range under that child's dimension. setDimNumber2 must run
 * before setSetFun2, or the second set gets a null dimension.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * XRange(dim1, set1, dim2, set2): every pair of a member of set1 and one of set2, two dimensions
 * folded over together by a math function.
 */
public class XRangeFun extends SetFun {

    private SetFun setFun;
    /**
     * Dimension of the second set; doCheck rejects it if it equals getDimNumber.
     */
    private String dimNumber2;
    private SetFun setFun2;

    public void setSetFun(SetFun setFun) {
        this.setFun = FunSupport.bind(this, setFun);
    }

    public void setDimNumber2(String dimNumber2) {
        this.dimNumber2 = dimNumber2;
    }

    public void setSetFun2(SetFun setFun2) {
        // A set that already names a dimension keeps it; only an unset one takes dimNumber2, read
        // at this moment.
        if (setFun2.getDimNumber() == null) {
            setFun2.setDimNumber(dimNumber2);
        }
        this.setFun2 = setFun2;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(setFun, setFun2);
    }

    @Override
    public String toMdx(Environment env) {
        // E.g. sets of two and three members cross into six tuples.
        return "Crossjoin(" + FunSupport.setMdx(env, setFun) + "," + FunSupport.setMdx(env, setFun2) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return FunSupport.panels(env, getFunKey(), RuleFunctionEnum.XRange.getName(), FunSupport.dimName(env, getDimNumber()), setFun,
                FunSupport.dimName(env, dimNumber2), setFun2);
    }

    /**
     * Each set is checked on its own dimension, which the function key stands for meanwhile (see
     * ParseUtils.getExpressDimNumber).
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwMathException(RuleFunctionEnum.XRange.getName());
        }
        // getDimNumber must not be null when this runs, since equals is called on it.
        if (getDimNumber().equals(dimNumber2)) {
            ParseExceptionCatcher.throwXRangeSameDimensionException();
        }
        // The order matters: each checkDimension comes just before the check of the set on that
        // dimension.
        FunSupport.checkDimension(env, this, getDimNumber());
        FunSupport.checkArgs(env, this, setFun);
        FunSupport.checkDimension(env, this, dimNumber2);
        FunSupport.checkArgs(env, this, setFun2);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> range = new HashMap<>(2);
        // Storing the children in a SetFun array works because both children are declared as
        // SetFun.
        for (SetFun set : getChildren().toArray(new SetFun[0])) {
            Map<String, Set<String>> setRange = set.analyzeRange(getNewLeftRange(leftRange), evaluator);
            // A child whose range lacks its own dimension adds nothing, so the result may hold
            // two, one or no dimensions.
            if (setRange != null && setRange.get(set.getDimNumber()) != null) {
                range.put(set.getDimNumber(), setRange.get(set.getDimNumber()));
            }
        }
        return range;
    }
}
