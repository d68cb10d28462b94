package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * What a rule's expressions read while they lay themselves out on the editing panel: the model, the
 * rule with its functions, the report's members of the rule by member key with their values, the
 * left cell (for functions whose value is calculated for the panel), and what those functions put
 * back for the page.
 */
public class PanelEnvironment {

    private final IModelCacheHelper modelCache;
    private final RuleDto ruleDto;
    private Map<String, RuleFunction> functionMap;
    /**
     * Starts empty. The setter holds the caller's map itself, and it may also set null.
     */
    private Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = new HashMap<>(16);
    private Long leftDataSetId;
    /**
     * Null until setLeftMemberCollect is called.
     */
    private Map<String, Set<String>> leftMemberCollect;
    private AnalysisContext analysisContext;
    private MemberPropCache memberPropCache;
    /**
     * These three maps are owned here and never replaced. Functions fill them through the getters.
     */
    private final Map<String, String> funcValueMap = new HashMap<>(16);
    private final Map<String, Integer> showInPageFuncCountMap = new HashMap<>(16);
    private final Map<String, Map<Integer, String>> showInPageFuncValueMap = new HashMap<>(16);
    /**
     * Keys are "panel_0", "panel_1" and so on. They are unique only within one environment,
     * because each new environment starts again at 0.
     */
    private int keySeq = 0;

    public PanelEnvironment(IModelCacheHelper modelCache, RuleDto ruleDto) {
        this.modelCache = modelCache;
        this.ruleDto = ruleDto;
    }

    /**
     * A new key for a piece that has none of its own, unique within this panel.
     */
    public String createKey() {
        return "panel_" + keySeq++;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    /**
     * The rule's functions by function key.
     */
    public Map<String, RuleFunction> getFunctionMap() {
        // Built once on first call. Functions added to the rule later are not seen.
        if (functionMap == null) {
            List<RuleFunction> functions = ruleDto.getFunctions() == null ? Collections.emptyList() : ruleDto.getFunctions();
            // A null function list gives an empty map. With duplicate function keys, the first one
            // is kept.
            functionMap = functions.stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, Function.identity(), (a, b) -> a));
        }
        return functionMap;
    }

    /**
     * The rule's number, named in the messages of a rule that no longer matches its members.
     */
    public String getRuleKey() {
        return ruleDto.getNumber();
    }

    public Map<String, ReportShowBizRuleMemberBo> getRuleMemberMap() {
        return ruleMemberMap;
    }

    public void setRuleMemberMap(Map<String, ReportShowBizRuleMemberBo> ruleMemberMap) {
        this.ruleMemberMap = ruleMemberMap;
    }

    public Long getLeftDataSetId() {
        return leftDataSetId;
    }

    public void setLeftDataSetId(Long leftDataSetId) {
        this.leftDataSetId = leftDataSetId;
    }

    /**
     * The left cell: one member per dimension.
     */
    public Map<String, Set<String>> getLeftMemberCollect() {
        return leftMemberCollect;
    }

    public void setLeftMemberCollect(Map<String, Set<String>> leftMemberCollect) {
        this.leftMemberCollect = leftMemberCollect;
    }

    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    public MemberPropCache getMemberPropCache() {
        if (memberPropCache == null) {
            // Fetched once per environment by the model id, so modelCache must have its model
            // object by then.
            memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        }
        return memberPropCache;
    }

    /**
     * The calculated value of each function by function key.
     */
    public Map<String, String> getFuncValueMap() {
        return funcValueMap;
    }

    /**
     * For functions shown on the page without a key: the next count per function text.
     */
    public Map<String, Integer> getShowInPageFuncCountMap() {
        return showInPageFuncCountMap;
    }

    /**
     * For functions shown on the page without a key: the values per function text, by count.
     */
    public Map<String, Map<Integer, String>> getShowInPageFuncValueMap() {
        return showInPageFuncValueMap;
    }
}
