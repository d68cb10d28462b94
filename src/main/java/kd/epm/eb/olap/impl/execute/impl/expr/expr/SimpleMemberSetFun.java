/*
 * Stands for the member list stored in the settings of the enclosing function, found in the rule
 * by function key. toMdx and toPanel resolve those member numbers in the dimension's view and
 * write them as an MDX set or as a comma-separated list of names. analyzeRange gives them as the
 * range of the one dimension, and doCheck requires the settings to exist. The function key and
 * dimension must be set before any of these runs, and numbers that no longer resolve to a member
 * are dropped without error.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * The members chosen in the settings of the enclosing function ("SimpleMemberSetFun" in a formula,
 * e.g. @Children[F1](Entity,SimpleMemberSetFun)); it takes that function's key and dimension.
 */
public class SimpleMemberSetFun extends SetFun {

    public SimpleMemberSetFun(String funKey) {
        setFunKey(funKey);
    }

    @Override
    public List<IExpress> getChildren() {
        // Returns null, not an empty list, since the members come from settings and not from child
        // expressions; callers walking the tree must allow for that.
        return null;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        // A dimension with no entry in the rule's view map falls back to view id 0.
        Long viewId = env.getRuleDto().getViewMap().getOrDefault(getDimNumber(), 0L);
        Dimension dimension = modelCache.getDimension(getDimNumber());
        // Numbers whose member is not found are skipped: e.g. numbers A and B where only A exists
        // give a set holding just A's MDX, and if none is found the result is {}.
        return getRangeMembers(env, getDimNumber(), getFunKey()).stream()
                .map(number -> modelCache.getMember(getDimNumber(), viewId, number)).filter(Objects::nonNull)
                .map(member -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()))
                .collect(Collectors.joining(",", "{", "}"));
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        Long viewId = env.getRuleDto().getViewMap().getOrDefault(getDimNumber(), 0L);
        // Reads the settings from the panel environment's function map, unlike analyzeRange, which
        // searches the rule's list of functions.
        Set<String> members = RuleFunctionUtils.getRangeMembers(modelCache, viewId, getDimNumber(), env.getFunctionMap().get(getFunKey()));
        String show = members.stream().map(number -> modelCache.getMember(getDimNumber(), viewId, number)).filter(Objects::nonNull)
                .map(Member::getName).collect(Collectors.joining(","));
        // One text panel shows the joined names, with no value attached.
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(show, null);
        return Lists.newArrayList(panel);
    }

    /**
     * The members come from the enclosing function's settings, which the rule must hold.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        if (env.getFunctionMap().get(getFunKey()) == null) {
            throw new ParseException(ResManager.loadResFormat("函数%1未设置成员范围。", "SimpleMemberSetFun_0", "epm-eb-olap", getFunKey()));
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // When no function in the rule has this key, ruleFunction stays null and is passed on as
        // it is.
        RuleFunction ruleFunction = evaluator.getRuleDto().getFunctions().stream()
                .filter(fun -> getFunKey().equals(fun.getFunctionKey())).findFirst().orElse(null);
        Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(getDimNumber(), 0L);
        // The range holds only this function's own dimension.
        Map<String, Set<String>> range = new HashMap<>(1);
        range.put(getDimNumber(), RuleFunctionUtils.getRangeMembers(evaluator.getModelCache(), viewId, getDimNumber(), ruleFunction));
        return range;
    }
}
