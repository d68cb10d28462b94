/*
 * Holds the switches that steer how a calculation request is run, such as aggregation, analysis
 * mode, rule filtering, calc-only mode, report export, mobile approval and zero saving, plus an
 * optional analysis context, view map and bp member year map. AlgoCalcRequest owns one instance
 * and creates a default one when none is supplied. Defaults come partly from field initialisers
 * and partly from the constructor.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.utils.JSONUtils;

/**
 * Boxed Boolean flags can hold null if a caller sets null, so their getters may return null while
 * the primitive ones never do.
 */
public class Options implements Serializable {
    private static final long serialVersionUID = -7158281699536715516L;

    private Boolean useAlgoAgg;
    private Boolean useAnalysis;

    private AnalysisContext analysisContext;

    // 跳过公式可信字段配置的规则
    private Boolean skipTrust;


    private Boolean isAnalysisView;

    /**
     * Defaults to true, the only flag here that starts enabled apart from isAgg.
     */
    private Boolean isNeedFilterRule; // 是否需要过滤公式

    /**
     * Declared as Boolean but only written from a primitive, so after construction it is never
     * null and getOnlyCalc can unbox it.
     */
    private Boolean onlyCalc;

    private Boolean isAgg;
     //报表导出
    private Boolean isReportExport=false;
    //移动端审批
    private Boolean isMobApprove=false;

    /**
     * Separate from the view map on AlgoCalcRequest; of does not copy between them.
     */
    private Map<String, Long> viewMap;

    private Map<String, String> bpMemberYearMap;

    /**
     * A primitive, so it starts false without any initialiser.
     */
    private boolean exeCalcRealNum;

    private boolean saveZero=false;

    /**
     * Sets the constructor-managed defaults: algorithm aggregation, analysis, analysis view,
     * calc-only and skip-trust off, rule filtering and aggregation on; report export, mobile
     * approval, saveZero and hasDimHead are false from their initialisers, and the context and
     * maps start null.
     */
    public Options(){
        this.useAlgoAgg = false;
        this.useAnalysis = false;
        this.isAnalysisView = false;
        this.isNeedFilterRule = true;
        this.isAgg = true;
        this.onlyCalc = false;
        this.skipTrust = false;
    }

    /**
     * Returns the stored object unchanged, so a null set earlier comes back as null and unboxing
     * it in a condition would throw.
     */
    public Boolean getUseAlgoAgg() {
        return useAlgoAgg;
    }

    public void setUseAlgoAgg(Boolean useAlgoAgg) {
        this.useAlgoAgg = useAlgoAgg;
    }

    public Boolean getUseAnalysis() {
        return useAnalysis;
    }

    public void setUseAnalysis(Boolean useAnalysis) {
        this.useAnalysis = useAnalysis;
    }

    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    public Boolean getSkipTrust() {
        return skipTrust;
    }

    public void setSkipTrust(Boolean skipTrust) {
        this.skipTrust = skipTrust;
    }

    public Boolean getAnalysisView() {
        return isAnalysisView;
    }

    public void setAnalysisView(Boolean analysisView) {
        isAnalysisView = analysisView;
    }

    public Boolean getNeedFilterRule() {
        return isNeedFilterRule;
    }

    public void setNeedFilterRule(Boolean needFilterRule) {
        isNeedFilterRule = needFilterRule;
    }

    public Boolean getAgg() {
        return isAgg;
    }

    public void setAgg(Boolean agg) {
        isAgg = agg;
    }

    @Override
    public String toString() {
        // Lists only the aggregation, analysis, filter, calc-only flags and the view map as JSON;
        // skipTrust, the analysis context, export and approval flags, bp year map, saveZero,
        // hasDimHead and exeCalcRealNum are not shown.
        return "Options{" +
                "useAlgoAgg=" + useAlgoAgg +
                ", useAnalysis=" + useAnalysis +
                ", isAnalysisView=" + isAnalysisView +
                ", isNeedFilterRule=" + isNeedFilterRule +
                ", isAgg=" + isAgg +
                ", onlyCalc=" + onlyCalc +
                ", viewMap=" + JSONUtils.toString(viewMap) +
                '}';
    }

    public void setOnlyCalc(boolean onlyCalc) {
        this.onlyCalc = onlyCalc;
    }

    public boolean getOnlyCalc() {
        return onlyCalc;
    }

    public Boolean getReportExport() {
        return isReportExport;
    }

    public void setReportExport(Boolean reportExport) {
        isReportExport = reportExport;
    }

    public Boolean getMobApprove() {
        return isMobApprove;
    }

    public void setMobApprove(Boolean mobApprove) {
        isMobApprove = mobApprove;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, String> getBpMemberYearMap() {
        return bpMemberYearMap;
    }

    public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
        this.bpMemberYearMap = bpMemberYearMap;
    }

    public boolean isSaveZero() {
        return saveZero;
    }

    public void setSaveZero(boolean saveZero) {
        this.saveZero = saveZero;
    }

    /**
     * Declared among the methods but still an ordinary instance field that starts false.
     */
    private boolean hasDimHead = false;

    public void setHasDimHead(boolean hasDimHead) {
        this.hasDimHead = hasDimHead;
    }

    public boolean isHasDimHead() {
        return hasDimHead;
    }

    public boolean getExeCalcRealNum() {
        return exeCalcRealNum;
    }

    public void setExeCalcRealNum(boolean exeCalcRealNum) {
        this.exeCalcRealNum = exeCalcRealNum;
    }
}
