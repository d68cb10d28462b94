package kd.epm.eb.olap.impl.execute.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * What a rule's expressions read while they write MDX or the short form: the model and the rule,
 * the cube calculated (bizModelId), the main dimension and the left members, and the options of the
 * calculation. It is a plain bean, so IfExpr copies it property by property. The functions and
 * right items default to the rule's own, keyed by function key and member key.
 */
public class Environment {

    private IModelCacheHelper modelCache;
    private RuleDto ruleDto;
    private Long bizModelId;
    private String mainDimNumber;
    private String calcDimNumber;
    /**
     * Null means "not set". The getter then fills it from the rule once and keeps it.
     */
    private Map<String, Set<String>> leftMembers;
    private Map<String, RuleRightItemDto> ruleRightItemDtoMap;
    private Map<String, RuleFunction> functionMap;
    private FunReturnType leftReturnType;
    private boolean condition;
    private boolean toNumber;
    private boolean needLink;
    private boolean hashJoin;
    private boolean hasVirMember;
    private Integer periodShift;
    /**
     * These start empty and non-null. The setters replace them with whatever is passed, null
     * included.
     */
    private Set<String> fixDimension = new HashSet<>(4);
    private Map<Long, Set<String>> otherCubeFixDimension = new HashMap<>(4);
    private Map<Long, Map<String, Member>> fillInDefaultMap = new HashMap<>(4);
    private Map<String, Long> analyzeViewMap = new HashMap<>(4);
    private Map<String, Map<String, String>> functionVirtualMap = new HashMap<>(4);
    private Map<String, Set<String>> dimAttributes = new HashMap<>(4);

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    /**
     * Does not clear leftMembers, right items or functions already cached from an earlier rule.
     * Set the rule before the first read.
     */
    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    /**
     * The dataset (cube) the rule calculates; a right item of another dataset reads another cube.
     */
    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    /**
     * The dimension whose members the calculation runs over, when it is not the main dimension.
     */
    public String getCalcDimNumber() {
        return calcDimNumber;
    }

    public void setCalcDimNumber(String calcDimNumber) {
        this.calcDimNumber = calcDimNumber;
    }

    public Map<String, Set<String>> getLeftMembers() {
        // Loaded lazily and cached. If the rule's own map is null, this stays null and is looked
        // up again on the next call.
        if (leftMembers == null && ruleDto != null) {
            leftMembers = ruleDto.getLeftMembers();
        }
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        // Setting null makes the next read reload from the rule.
        this.leftMembers = leftMembers;
    }

    public Map<String, RuleRightItemDto> getRuleRightItemDtoMap() {
        if (ruleRightItemDtoMap == null && ruleDto != null) {
            // A rule with no right-item list yields an empty map, not null.
            List<RuleRightItemDto> items = ruleDto.getRuleRightItemDto() == null ? Collections.emptyList() : ruleDto.getRuleRightItemDto();
            // When two items share a member key, the first one wins. Without the merge function,
            // toMap would throw IllegalStateException.
            ruleRightItemDtoMap = items.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, Function.identity(), (a, b) -> a));
        }
        return ruleRightItemDtoMap;
    }

    public void setRuleRightItemDtoMap(Map<String, RuleRightItemDto> ruleRightItemDtoMap) {
        this.ruleRightItemDtoMap = ruleRightItemDtoMap;
    }

    public Map<String, RuleFunction> getFunctionMap() {
        if (functionMap == null && ruleDto != null) {
            List<RuleFunction> functions = ruleDto.getFunctions() == null ? Collections.emptyList() : ruleDto.getFunctions();
            // Same rule for functions: when two share a function key, the first one wins.
            functionMap = functions.stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, Function.identity(), (a, b) -> a));
        }
        return functionMap;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    /**
     * The type of the left member's metric; text and dates are written differently under it.
     */
    public FunReturnType getLeftReturnType() {
        return leftReturnType;
    }

    public void setLeftReturnType(FunReturnType leftReturnType) {
        this.leftReturnType = leftReturnType;
    }

    /**
     * True while an IF condition is written.
     */
    public boolean isCondition() {
        return condition;
    }

    public void setCondition(boolean condition) {
        this.condition = condition;
    }

    /**
     * True when members are read as numbers (ToNumber) instead of values.
     */
    public boolean getToNumber() {
        return toNumber;
    }

    public void setToNumber(boolean toNumber) {
        this.toNumber = toNumber;
    }

    /**
     * True when a right item of another dataset is read with LinkValue.
     */
    public boolean getNeedLink() {
        return needLink;
    }

    public void setNeedLink(boolean needLink) {
        this.needLink = needLink;
    }

    public boolean isHashJoin() {
        return hashJoin;
    }

    public void setHashJoin(boolean hashJoin) {
        this.hashJoin = hashJoin;
    }

    /**
     * Set when an expression wrote a function virtual member (see IExpress.handleMainMemMdxByFunVirtualMem).
     */
    public void setHasVirMember(boolean hasVirMember) {
        // This flag only records; this class never reads it back.
        this.hasVirMember = hasVirMember;
    }

    /**
     * The budget period shift of the calculation, or null for none.
     */
    public Integer getPeriodShift() {
        return periodShift;
    }

    public void setPeriodShift(Integer periodShift) {
        this.periodShift = periodShift;
    }

    /**
     * Dimensions fixed by the calculation's context, left out of the member tuples.
     */
    public Set<String> getFixDimension() {
        return fixDimension;
    }

    public void setFixDimension(Set<String> fixDimension) {
        this.fixDimension = fixDimension;
    }

    public Map<Long, Set<String>> getOtherCubeFixDimension() {
        return otherCubeFixDimension;
    }

    public void setOtherCubeFixDimension(Map<Long, Set<String>> otherCubeFixDimension) {
        this.otherCubeFixDimension = otherCubeFixDimension;
    }

    /**
     * Per dataset, the members written for the dimensions a right item leaves open.
     */
    public Map<Long, Map<String, Member>> getFillInDefaultMap() {
        return fillInDefaultMap;
    }

    public void setFillInDefaultMap(Map<Long, Map<String, Member>> fillInDefaultMap) {
        this.fillInDefaultMap = fillInDefaultMap;
    }

    /**
     * Views of an analysis, overriding the dataset's views per dimension.
     */
    public Map<String, Long> getAnalyzeViewMap() {
        return analyzeViewMap;
    }

    public void setAnalyzeViewMap(Map<String, Long> analyzeViewMap) {
        this.analyzeViewMap = analyzeViewMap;
    }

    /**
     * Per dimension, the function virtual member written for each member.
     */
    public Map<String, Map<String, String>> getFunctionVirtualMap() {
        return functionVirtualMap;
    }

    public void setFunctionVirtualMap(Map<String, Map<String, String>> functionVirtualMap) {
        this.functionVirtualMap = functionVirtualMap;
    }

    /**
     * Records a custom property that the MDX reads, so the query loads it for the dimension.
     */
    public void addDimAttribute(String dimNumber, String attribute) {
        // Creates the set on first use for the dimension. The same attribute recorded twice is
        // kept once.
        dimAttributes.computeIfAbsent(dimNumber, k -> new HashSet<>(4)).add(attribute);
    }
}
