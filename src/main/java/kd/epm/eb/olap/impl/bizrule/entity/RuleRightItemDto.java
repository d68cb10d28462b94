package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One item of a rule's right side (a member key of the formula): its formula members, the members it reads per
 * dimension, and what its functions and offsets add to them.
 */
public class RuleRightItemDto {
    /**
     * Environment keys right items by this value. When two items share a key, it keeps the first
     * one.
     */
    private String memberKey;
    /** AggType index of the item. */
    private int aggType;
    /** The item is shifted by PeriodShift. */
    private boolean periodshift;
    /**
     * Starts empty rather than null. The five-argument constructor replaces this list and
     * refMemberMap with whatever is passed, null included.
     */
    private List<FormulaMemberDto> formulaMemberList = new ArrayList<>();
    /** Dimension number to the members the item references. */
    private Map<String, Set<String>> refMemberMap = new LinkedHashMap<>();
    /** The references narrowed by the item's function; null when none narrows them. */
    private Map<String, Set<String>> filterRefMemberMap;
    /**
     * The dataset this item reads. It can differ from the cube the rule calculates
     * (Environment.getBizModelId). It is null until set.
     */
    private Long dataSetId;
    /** Budget period offset of a period variable; null for none. */
    private Integer periodOffset;
    /** The offset counts years (the variable's offset type), with definePeriod. */
    private boolean yearOffsetVar;
    private String definePeriod;
    /** Key of the function that gives the item's members. */
    private String refFunctionKey;
    /** View per dimension that the function reads. */
    private Map<String, Long> refFunctionDimView;
    /** The function gives a member set that is gone through per cell. */
    private boolean loop;
    /** Dimensions whose member is worked out per cell by the function. */
    private List<String> skipDimList;
    /** Dimensions the item's function refers to. */
    private List<String> functionRefDimList;
    /** YearValue's relation function names members. */
    private boolean yvRelationHasMem;
    /** YearValue: the budget period of the left side's year. */
    private String yvLeftYearBp;

    /**
     * Leaves formulaMemberList and refMemberMap as empty collections. Every other reference field
     * is null and every flag is false.
     */
    public RuleRightItemDto() {
    }

    /**
     * periodshift has no setter, so only this constructor can make it true. The function, offset
     * and YearValue fields keep their defaults.
     */
    public RuleRightItemDto(String memberKey, int aggType, boolean periodshift, List<FormulaMemberDto> formulaMemberList,
                            Map<String, Set<String>> refMemberMap) {
        this.memberKey = memberKey;
        this.aggType = aggType;
        this.periodshift = periodshift;
        this.formulaMemberList = formulaMemberList;
        this.refMemberMap = refMemberMap;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public int getAggType() {
        return aggType;
    }

    public void setAggType(int aggType) {
        this.aggType = aggType;
    }

    public boolean isPeriodshift() {
        return periodshift;
    }

    public List<FormulaMemberDto> getFormulaMemberList() {
        return formulaMemberList;
    }

    public void setFormulaMemberList(List<FormulaMemberDto> formulaMemberList) {
        this.formulaMemberList = formulaMemberList;
    }

    public Map<String, Set<String>> getRefMemberMap() {
        return refMemberMap;
    }

    /**
     * Passing null replaces the empty default, so readers of refMemberMap can no longer rely on it
     * being non-null.
     */
    public void setRefMemberMap(Map<String, Set<String>> refMemberMap) {
        this.refMemberMap = refMemberMap;
    }

    /**
     * Unlike refMemberMap, this has no empty default. Test for null before reading it.
     */
    public Map<String, Set<String>> getFilterRefMemberMap() {
        return filterRefMemberMap;
    }

    public void setFilterRefMemberMap(Map<String, Set<String>> filterRefMemberMap) {
        this.filterRefMemberMap = filterRefMemberMap;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /**
     * Null means no offset. Unboxing the result to int without a null check throws
     * NullPointerException.
     */
    public Integer getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(Integer periodOffset) {
        this.periodOffset = periodOffset;
    }

    public boolean isYearOffsetVar() {
        return yearOffsetVar;
    }

    public void setYearOffsetVar(boolean yearOffsetVar) {
        this.yearOffsetVar = yearOffsetVar;
    }

    public String getDefinePeriod() {
        return definePeriod;
    }

    public void setDefinePeriod(String definePeriod) {
        this.definePeriod = definePeriod;
    }

    public String getRefFunctionKey() {
        return refFunctionKey;
    }

    public void setRefFunctionKey(String refFunctionKey) {
        this.refFunctionKey = refFunctionKey;
    }

    public Map<String, Long> getRefFunctionDimView() {
        return refFunctionDimView;
    }

    public void setRefFunctionDimView(Map<String, Long> refFunctionDimView) {
        this.refFunctionDimView = refFunctionDimView;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * Null until set. There is no empty default, so check for null before looping.
     */
    public List<String> getSkipDimList() {
        return skipDimList;
    }

    public void setSkipDimList(List<String> skipDimList) {
        this.skipDimList = skipDimList;
    }

    public List<String> getFunctionRefDimList() {
        return functionRefDimList;
    }

    public void setFunctionRefDimList(List<String> functionRefDimList) {
        this.functionRefDimList = functionRefDimList;
    }

    public boolean isYvRelationHasMem() {
        return yvRelationHasMem;
    }

    public void setYvRelationHasMem(boolean yvRelationHasMem) {
        this.yvRelationHasMem = yvRelationHasMem;
    }

    public String getYvLeftYearBp() {
        return yvLeftYearBp;
    }

    public void setYvLeftYearBp(String yvLeftYearBp) {
        this.yvLeftYearBp = yvLeftYearBp;
    }
}
