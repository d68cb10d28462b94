package kd.epm.eb.olap.impl.bizrule.context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.utils.CollectionCache;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

/**
 * What RuleService shares while it works out a batch of rules of one model and business model: the model, the
 * formula members read per rule, views, and member caches that its worker threads fill together.
 */
public class QueryRuleDtoBizContext {
    private final Long modelId;
    private final IModelCacheHelper modelCache;
    private final MemberPropCache memberPropCache;
    private Long businessModelId;
    /** The views of the rule each worker thread works on: the workers share this context, each sets its own. */
    private final ThreadLocal<Map<String, Long>> viewMap = new ThreadLocal<>();
    private List<RuleDto> dtos;
    private CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum;
    private Map<Long, Map<String, Long>> dimViewMap;
    /**
     * Concurrent maps, because the worker threads fill them together; ConcurrentHashMap takes no
     * null keys or values.
     */
    private final Map<Long, List<FormulaMemberDto>> leftMemberObjs = new ConcurrentHashMap<>();
    private final Map<Long, List<RuleRightItemDto>> rightMemberObjs = new ConcurrentHashMap<>();
    /** Dimension number to view id (0 for none) to the dimension's members in the view, in tree order. */
    private final Map<String, Map<Long, List<Member>>> dimViewMemberMap = new ConcurrentHashMap<>();
    private final CollectionCache<String, Set<String>> collectionCache = new CollectionCache<>();
    /** Member conditions already resolved to the left members they give. */
    private final Map<String, Set<String>> leftMemberCache = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> pubMemberCache = new ConcurrentHashMap<>();

    public QueryRuleDtoBizContext(Long modelId, IModelCacheHelper modelCache, MemberPropCache memberPropCache) {
        this.modelId = modelId;
        this.modelCache = modelCache;
        this.memberPropCache = memberPropCache;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public void setBusinessModelId(Long businessModelId) {
        this.businessModelId = businessModelId;
    }

    /**
     * Null on a thread that has not called setViewMap.
     */
    public Map<String, Long> getViewMap() {
        return viewMap.get();
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap.set(viewMap);
    }

    public List<RuleDto> getDtos() {
        return dtos;
    }

    public void setDtos(List<RuleDto> dtos) {
        this.dtos = dtos;
    }

    public CustomAttributeRelationTypeEnum getCustomAttributeRelationTypeEnum() {
        return customAttributeRelationTypeEnum;
    }

    public void setCustomAttributeRelationTypeEnum(CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum) {
        this.customAttributeRelationTypeEnum = customAttributeRelationTypeEnum;
    }

    /** Dimension id to view number to view id. */
    public Map<Long, Map<String, Long>> getDimViewMap() {
        return dimViewMap;
    }

    public void setDimViewMap(Map<Long, Map<String, Long>> dimViewMap) {
        this.dimViewMap = dimViewMap;
    }

    /** Rule id to the members of its left side. */
    public Map<Long, List<FormulaMemberDto>> getLeftMemberObjs() {
        return leftMemberObjs;
    }

    /** Rule id to its right items. */
    public Map<Long, List<RuleRightItemDto>> getRightMemberObjs() {
        return rightMemberObjs;
    }

    public Map<String, Map<Long, List<Member>>> getDimViewMemberMap() {
        return dimViewMemberMap;
    }

    public CollectionCache<String, Set<String>> getCollectionCache() {
        return collectionCache;
    }

    public Map<String, Set<String>> getLeftMemberCache() {
        return leftMemberCache;
    }

    /** The numbers of the members in the range (RangeEnum index) of a member in a view, read once per batch. */
    public Set<String> getPubMemberCache(String dimNumber, String memberNumber, int rangeIndex, Long viewId) {
        // The key joins the parts with '|'. For example, dimension "Entity", view 12, member "E01"
        // and range 2 give "Entity|12|E01|2"; a null view id reads "null".
        String key = dimNumber + '|' + viewId + '|' + memberNumber + '|' + rangeIndex;
        // computeIfAbsent loads each key at most once while it stays in the map. The set is
        // unmodifiable because all threads share it.
        return pubMemberCache.computeIfAbsent(key, k -> {
            // The LinkedHashSet keeps the order getMember returns and drops repeated numbers.
            Set<String> numbers = modelCache.getMember(dimNumber, viewId, memberNumber, rangeIndex).stream()
                    .map(BaseCache::getNumber).collect(Collectors.toCollection(LinkedHashSet::new));
            return Collections.unmodifiableSet(numbers);
        });
    }

    /** Lets go of what the batch read. */
    public void close() {
        // Only these five maps are cleared; the thread-local views, dtos, dimViewMap and
        // collectionCache are left as they are.
        leftMemberObjs.clear();
        rightMemberObjs.clear();
        dimViewMemberMap.clear();
        leftMemberCache.clear();
        pubMemberCache.clear();
    }
}
