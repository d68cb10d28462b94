package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;

/** What a rule function needs to work out the real member of one dimension for one cell (ShowBizRuleUtils). */
public class AnalyzeRealMemContext {
    private final IModelCacheHelper modelCache;
    /**
     * Kept as given, not copied, like the other maps here.
     */
    private final Map<String, Long> viewMap;
    /** The dimension to work out. */
    private final String dimNumber;
    /** The item's members before the functions: the cell's own member where none is named. */
    private final Map<String, Set<String>> currMemberMap;
    /** View number to view id, for the dimension. */
    private final Map<String, Long> viewNumberMap;
    /** The rule's left members. */
    private final Map<String, Set<String>> leftMembers;

    /** The cell (leftMemberMap), its dataset and YearValue's relation flag are not needed: a function starts from currMemberMap. */
    public AnalyzeRealMemContext(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber,
                                 Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap, Long dataSetId,
                                 boolean yvRelationHasMem, Map<String, Long> viewNumberMap, Map<String, Set<String>> leftMembers) {
        this.modelCache = modelCache;
        this.viewMap = viewMap;
        this.dimNumber = dimNumber;
        this.currMemberMap = currMemberMap;
        this.viewNumberMap = viewNumberMap;
        this.leftMembers = leftMembers;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    /**
     * A dimension missing from this map gives no current members, so a function that starts from
     * the cell yields nothing for it.
     */
    public Map<String, Set<String>> getCurrMemberMap() {
        return currMemberMap;
    }

    public Map<String, Long> getViewNumberMap() {
        return viewNumberMap;
    }

    /**
     * Prior orders its list over these members when it names no range.
     */
    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }
}
