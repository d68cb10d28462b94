package kd.epm.eb.olap.impl.execute;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * What a rule's expressions read and mark while they work out which dimensions the rule enlarges
 * (reads beyond the cell it writes): the rule, the dimensions of its dataset, the model, and the
 * dimensions found under * and / and under IF.
 */
public class RuleEnlargeEvaluator {

    private final RuleDto ruleDto;
    private final Set<String> dimNumbers;
    private final IModelCacheHelper modelCache;
    /**
     * Linked sets keep dimensions in the order they were found. A dimension added twice is kept
     * once.
     */
    private final Set<String> mulDivEnlargeDimNumbers = new LinkedHashSet<>();
    private final Set<String> ifEnlargeDimNumbers = new LinkedHashSet<>();
    private boolean ifConditionHasLarge;
    private boolean ifHasLarge;

    /**
     * Keeps dimNumbers as passed. The two result sets start empty for each evaluator and are
     * filled through their getters.
     */
    public RuleEnlargeEvaluator(RuleDto ruleDto, Set<String> dimNumbers, IModelCacheHelper modelCache) {
        this.ruleDto = ruleDto;
        this.dimNumbers = dimNumbers;
        this.modelCache = modelCache;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Set<String> getDimNumbers() {
        return dimNumbers;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    /**
     * Dimensions enlarged by a side of a multiplication or division.
     */
    public Set<String> getMulDivEnlargeDimNumbers() {
        // Returns the live set rather than a copy. Expressions add their dimensions to it
        // directly.
        return mulDivEnlargeDimNumbers;
    }

    /**
     * Dimensions enlarged by a condition or an output of an IF.
     */
    public Set<String> getIfEnlargeDimNumbers() {
        // Also the live set, filled the same way as the multiply and divide set.
        return ifEnlargeDimNumbers;
    }

    public boolean isIfConditionHasLarge() {
        return ifConditionHasLarge;
    }

    public void setIfConditionHasLarge(boolean ifConditionHasLarge) {
        this.ifConditionHasLarge = ifConditionHasLarge;
    }

    public void setIfHasLarge(boolean ifHasLarge) {
        this.ifHasLarge = ifHasLarge;
    }
}
