package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * What a rule's expressions read while they analyse the range a calculation needs
 * (IExpress.analyzeRange): the rule, the model, the dataset calculated and its dimensions. Ranges
 * already known for a member key (e.g. from an earlier page) can be handed in and are used as they
 * are.
 */
public class Evaluator {

    private final RuleDto ruleDto;
    private final IModelCacheHelper modelCache;
    private final Dataset dataSet;
    private final String[] dimensionNum;
    private String partDimension;
    /**
     * Member key to its known range. Adding a key again replaces the earlier range.
     */
    private final Map<String, Map<String, Set<String>>> collect = new HashMap<>(16);

    public Evaluator(RuleDto ruleDto, IModelCacheHelper modelCache, Dataset dataSet) {
        this.ruleDto = ruleDto;
        this.modelCache = modelCache;
        this.dataSet = dataSet;
        // Read once when the evaluator is built. A null dataSet throws NullPointerException here.
        this.dimensionNum = modelCache.getDimensionNums(dataSet.getId());
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public Dataset getDataSet() {
        return dataSet;
    }

    /**
     * The dimension numbers of the dataset calculated.
     */
    public String[] getDimensionNum() {
        return dimensionNum;
    }

    /**
     * The dimension the calculation is split into pages by, or null.
     */
    public String getPartDimension() {
        return partDimension;
    }

    /**
     * Budget period member number to its year member number, for year offsets.
     */
    public Map<String, String> getBpMemberYearMap() {
        // Fetched from the model cache on every call, not stored in the evaluator.
        return modelCache.getBpMemberYearMap();
    }

    /**
     * Tells a missing key apart from one stored with a null range, which getCollect alone cannot
     * do.
     */
    public boolean hasCollect(String memberKey) {
        return collect.containsKey(memberKey);
    }

    public Map<String, Set<String>> getCollect(String memberKey) {
        return collect.get(memberKey);
    }

    public void addCollect(String memberKey, Map<String, Set<String>> range) {
        collect.put(memberKey, range);
    }
}
