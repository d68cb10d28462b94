/*
 * Plain data holder with no logic: every field is written by its setter and read by its getter as
 * is, with no checks, copies or defaults, so an unset field reads as null and a list or map handed
 * in stays shared with the caller.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/** The rule behind a report cell, as shown to the user: the rule, the cell (left member) and each right item with its value. */
public class ReportShowBizRuleBo {
    private Long id;
    private String number;
    private String name;
    private String formulaString;
    private String mainDimensionNum;
    /**
     * The rule's functions as RuleFunction objects; null until set, as no empty list is made here.
     */
    private List<RuleFunction> function;
    /** The cell: dimension number to its one member. */
    private Map<String, Set<String>> leftMemberCollect;
    /**
     * Dataset of the cell, kept apart from leftMember's own dataSetId; nothing here keeps the two
     * equal.
     */
    private Long leftDataSetId;
    /**
     * Dimension number to view id, the same shape that
     * RuleFunctionUtils.getRuleViewMapByViewNumber builds and getDimensionViewId reads as its
     * fallback.
     */
    private Map<String, Long> viewMap;
    private AnalysisContext analysisContext;
    /**
     * The cell side; nothing here checks that it is marked left or that rightMembers hold only
     * right items.
     */
    private ReportShowBizRuleMemberBo leftMember;
    private List<ReportShowBizRuleMemberBo> rightMembers;
    private RealDataType leftDataType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public String getMainDimensionNum() {
        return mainDimensionNum;
    }

    public void setMainDimensionNum(String mainDimensionNum) {
        this.mainDimensionNum = mainDimensionNum;
    }

    public List<RuleFunction> getFunction() {
        return function;
    }

    public void setFunction(List<RuleFunction> function) {
        this.function = function;
    }

    /**
     * Gives back the stored map itself, so a caller's change to it is seen by this object.
     */
    public Map<String, Set<String>> getLeftMemberCollect() {
        return leftMemberCollect;
    }

    public void setLeftMemberCollect(Map<String, Set<String>> leftMemberCollect) {
        this.leftMemberCollect = leftMemberCollect;
    }

    public Long getLeftDataSetId() {
        return leftDataSetId;
    }

    public void setLeftDataSetId(Long leftDataSetId) {
        this.leftDataSetId = leftDataSetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    public ReportShowBizRuleMemberBo getLeftMember() {
        return leftMember;
    }

    public void setLeftMember(ReportShowBizRuleMemberBo leftMember) {
        this.leftMember = leftMember;
    }

    /**
     * The stored list itself; null until set, so callers adding items must set a list first.
     */
    public List<ReportShowBizRuleMemberBo> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(List<ReportShowBizRuleMemberBo> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public RealDataType getLeftDataType() {
        return leftDataType;
    }

    public void setLeftDataType(RealDataType leftDataType) {
        this.leftDataType = leftDataType;
    }
}
