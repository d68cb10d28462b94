/*
 * Mutable bean. Scalar fields start null or false, and most collection fields start as empty
 * mutable HashMaps or ArrayLists, but filterRightMembers, oriRightMembers, rightMemberCacheNav and
 * priorOffsetMap start null. Each setter stores the reference it is given and each getter returns
 * the held reference, so a caller that changes a returned map changes this rule. Text fields such
 * as useScope, ruleView, periodOffset and notLeafStoreDim are kept raw and never parsed here, and
 * no setter updates any other field.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.service.LeafFeature;

/**
 * A business rule as the calculation uses it: its header (eb_bizruleset), its left and right members and functions
 * as RuleService works them out.
 */
public class RuleDto {
    private Long id;
    private Long modelId;
    private String number;
    private String name;
    private Long groupId;
    /** Use scope: JSON list of f7.FormulaCondition, the left members of the dimensions other than the main one. */
    private String useScope;
    /** Enabled. */
    private Boolean status;
    private String formulaString;
    private String mdxLeft;
    private String mdxRight;
    /** Execution range for the MDX engine. */
    private kd.epm.eb.algo.olap.LeafFeature leafFeature;
    /** Execution range for the module's own checks. */
    private LeafFeature newLeafFeature;
    /** JSON: member key to the id of its period variable (eb_periodvariable). */
    private String periodOffset;
    private String successors;
    private String offSuccessors;
    /** The business model of the rule. */
    private Long bizCtrlRangeId;
    private Long mainDimensionId;
    private boolean ifHasNotParam;
    /** JSON: dimension number to the number of the view the rule reads it in. */
    private String ruleView;
    /** Dimensions whose non-leaf members hold data: a JSON list or a comma list of numbers. */
    private String notLeafStoreDim;
    /**
     * Boxed, unlike algoExecOlapRule, so it stays null until set; a test such as if
     * (getShrekRealNumCalc()) unboxes it and throws NullPointerException on null.
     */
    private Boolean shrekRealNumCalc;
    private boolean algoExecOlapRule;
    private Long dataSetId;
    /** Dimension number to the members the rule writes. */
    private Map<String, Set<String>> leftMembers = new HashMap<>();
    /** Dimension number to the view id the rule reads it in. */
    private Map<String, Long> viewMap = new HashMap<>();
    private Long mainDimensionViewId;
    private boolean leftMainMemNotCalc;
    /**
     * Starts as an empty ArrayList, so functions can be added without a null check; dimRefProp and
     * calcRefMember record what these functions read and are filled separately.
     */
    private List<RuleFunction> functions = new ArrayList<>();
    /** Dimension number to the custom properties the functions read. */
    private Map<String, Set<String>> dimRefProp = new HashMap<>();
    /** Dimension number to the members the functions read outside the right items. */
    private Map<String, Set<String>> calcRefMember = new HashMap<>();
    private List<RuleRightItemDto> ruleRightItemDto = new ArrayList<>();
    /** Member key to the members read per dimension. */
    private Map<String, Map<String, Set<String>>> rightMembers = new HashMap<>();
    /**
     * Same nesting as rightMembers (member key, then dimension number, then members), but null
     * until set, so readers must check for null first; oriRightMembers and rightMemberCacheNav
     * below behave the same.
     */
    private Map<String, Map<String, Set<String>>> filterRightMembers;
    private Map<String, Map<String, Set<String>>> oriRightMembers;
    private Map<String, Map<String, Set<String>>> rightMemberCacheNav;
    /**
     * Same nesting as rightMembers, and it starts empty, unlike the three maps above.
     */
    private Map<String, Map<String, Set<String>>> rightPageMembers = new HashMap<>();
    /**
     * One level less than rightPageMembers: dimension number goes straight to members, with no
     * member key.
     */
    private Map<String, Set<String>> unionPageRightMembers = new HashMap<>();
    private boolean skipSelf;
    /** Member key to its budget period offset. */
    private Map<String, Integer> offsetMap = new HashMap<>();
    /** Member key to: the offset counts years. */
    private Map<String, Boolean> yearOffsetMap = new HashMap<>();
    private Map<String, String> definePeriodMap = new HashMap<>();
    /** Dimension of the Prior function the right items use. */
    private String priorOffsetDim;
    /** Member key to the Prior offset. */
    private Map<String, Integer> priorOffsetMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    /**
     * Raw JSON text; leftMembers is a separate map, so setting one leaves the other unchanged.
     */
    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    /**
     * Returns null when never set, and unboxing it, as in if (getStatus()), then throws
     * NullPointerException; Boolean.TRUE.equals(getStatus()) tolerates null.
     */
    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public void setMdxLeft(String mdxLeft) {
        this.mdxLeft = mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }

    public void setMdxRight(String mdxRight) {
        this.mdxRight = mdxRight;
    }

    /**
     * Written fully qualified because the simple name LeafFeature in this file refers to the
     * imported kd.epm.eb.olap.service.LeafFeature, the type of newLeafFeature.
     */
    public kd.epm.eb.algo.olap.LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(kd.epm.eb.algo.olap.LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    /**
     * The two features have different types and are set independently, so one may be set while the
     * other stays null.
     */
    public LeafFeature getNewLeafFeature() {
        return newLeafFeature;
    }

    public void setNewLeafFeature(LeafFeature newLeafFeature) {
        this.newLeafFeature = newLeafFeature;
    }

    /**
     * Raw JSON text; offsetMap and yearOffsetMap are separate maps keyed by member key, and
     * setting this does not fill them.
     */
    public String getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(String periodOffset) {
        this.periodOffset = periodOffset;
    }

    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        this.successors = successors;
    }

    public String getOffSuccessors() {
        return offSuccessors;
    }

    public void setOffSuccessors(String offSuccessors) {
        this.offSuccessors = offSuccessors;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setIfHasNotParam(boolean ifHasNotParam) {
        this.ifHasNotParam = ifHasNotParam;
    }

    /**
     * View numbers as raw JSON text; viewMap holds view ids and is set separately, so the two are
     * not kept in step here.
     */
    public String getRuleView() {
        return ruleView;
    }

    public void setRuleView(String ruleView) {
        this.ruleView = ruleView;
    }

    /**
     * Returned exactly as stored, in either format, so readers must tell a JSON list such as
     * ["Entity","Account"] apart from the comma list Entity,Account.
     */
    public String getNotLeafStoreDim() {
        return notLeafStoreDim;
    }

    public void setNotLeafStoreDim(String notLeafStoreDim) {
        this.notLeafStoreDim = notLeafStoreDim;
    }

    public Boolean getShrekRealNumCalc() {
        return shrekRealNumCalc;
    }

    public void setShrekRealNumCalc(Boolean shrekRealNumCalc) {
        this.shrekRealNumCalc = shrekRealNumCalc;
    }

    public boolean isAlgoExecOlapRule() {
        return algoExecOlapRule;
    }

    public void setAlgoExecOlapRule(boolean algoExecOlapRule) {
        this.algoExecOlapRule = algoExecOlapRule;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /**
     * The live map, not a copy: adding a member to a set here changes what this rule writes.
     */
    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    /**
     * Stores the given reference as is; passing null makes getLeftMembers return null instead of
     * the empty map it starts with.
     */
    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    /**
     * Keyed by dimension number, unlike QueryRuleDtoBizContext.getDimViewMap, which is keyed by
     * dimension id and then view number.
     */
    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Long getMainDimensionViewId() {
        return mainDimensionViewId;
    }

    public void setMainDimensionViewId(Long mainDimensionViewId) {
        this.mainDimensionViewId = mainDimensionViewId;
    }

    public boolean isLeftMainMemNotCalc() {
        return leftMainMemNotCalc;
    }

    public void setLeftMainMemNotCalc(boolean leftMainMemNotCalc) {
        this.leftMainMemNotCalc = leftMainMemNotCalc;
    }

    public List<RuleFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(List<RuleFunction> functions) {
        this.functions = functions;
    }

    public Map<String, Set<String>> getDimRefProp() {
        return dimRefProp;
    }

    public void setDimRefProp(Map<String, Set<String>> dimRefProp) {
        this.dimRefProp = dimRefProp;
    }

    public Map<String, Set<String>> getCalcRefMember() {
        return calcRefMember;
    }

    public void setCalcRefMember(Map<String, Set<String>> calcRefMember) {
        this.calcRefMember = calcRefMember;
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    public void setRuleRightItemDto(List<RuleRightItemDto> ruleRightItemDto) {
        this.ruleRightItemDto = ruleRightItemDto;
    }

    /**
     * Three levels. For example, key k1 mapped to {Account: {A01, A02}} means the item under k1
     * reads members A01 and A02 of Account.
     */
    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(Map<String, Map<String, Set<String>>> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public void setFilterRightMembers(Map<String, Map<String, Set<String>>> filterRightMembers) {
        this.filterRightMembers = filterRightMembers;
    }

    public Map<String, Map<String, Set<String>>> getOriRightMembers() {
        return oriRightMembers;
    }

    public void setOriRightMembers(Map<String, Map<String, Set<String>>> oriRightMembers) {
        this.oriRightMembers = oriRightMembers;
    }

    public Map<String, Map<String, Set<String>>> getRightMemberCacheNav() {
        return rightMemberCacheNav;
    }

    public void setRightMemberCacheNav(Map<String, Map<String, Set<String>>> rightMemberCacheNav) {
        this.rightMemberCacheNav = rightMemberCacheNav;
    }

    public Map<String, Map<String, Set<String>>> getRightPageMembers() {
        return rightPageMembers;
    }

    public void setRightPageMembers(Map<String, Map<String, Set<String>>> rightPageMembers) {
        this.rightPageMembers = rightPageMembers;
    }

    public Map<String, Set<String>> getUnionPageRightMembers() {
        return unionPageRightMembers;
    }

    public void setUnionPageRightMembers(Map<String, Set<String>> unionPageRightMembers) {
        this.unionPageRightMembers = unionPageRightMembers;
    }

    public boolean isSkipSelf() {
        return skipSelf;
    }

    public void setSkipSelf(boolean skipSelf) {
        this.skipSelf = skipSelf;
    }

    /**
     * For example, key k1 with 2 here and true in yearOffsetMap is an offset of 2 counted in
     * years; with false there, it is 2 budget periods.
     */
    public Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    public void setOffsetMap(Map<String, Integer> offsetMap) {
        this.offsetMap = offsetMap;
    }

    /**
     * A member key absent here gives null from get, not false; this map and offsetMap are set
     * separately, so a key may sit in only one of them.
     */
    public Map<String, Boolean> getYearOffsetMap() {
        return yearOffsetMap;
    }

    public void setYearOffsetMap(Map<String, Boolean> yearOffsetMap) {
        this.yearOffsetMap = yearOffsetMap;
    }

    public Map<String, String> getDefinePeriodMap() {
        return definePeriodMap;
    }

    public void setDefinePeriodMap(Map<String, String> definePeriodMap) {
        this.definePeriodMap = definePeriodMap;
    }

    public String getPriorOffsetDim() {
        return priorOffsetDim;
    }

    public void setPriorOffsetDim(String priorOffsetDim) {
        this.priorOffsetDim = priorOffsetDim;
    }

    /**
     * Null until set, unlike offsetMap, which starts empty; priorOffsetDim names the single
     * dimension these offsets apply to.
     */
    public Map<String, Integer> getPriorOffsetMap() {
        return priorOffsetMap;
    }

    public void setPriorOffsetMap(Map<String, Integer> priorOffsetMap) {
        this.priorOffsetMap = priorOffsetMap;
    }
}
