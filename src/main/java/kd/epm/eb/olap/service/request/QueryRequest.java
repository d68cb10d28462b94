/*
 * Carries a cube query as a plain serializable holder: callers set the model, dataset and members
 * per dimension, add views, selected dimensions and row or column member relations as needed, and
 * pass the request to the OLAP layer, as ReturnChangeDataStrategy does with OlapManager.queryList.
 * Every getter returns the field itself, so a change made through a returned map or list changes
 * the request.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * A query of cube cells of a dataset: the members per dimension (dimension number -> member numbers),
 * the view per dimension, and optionally the dimensions to select and the member relations the rows
 * and columns must follow (each relation row holds one member per relation dimension, in order).
 */
public class QueryRequest implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized requests readable while the fields stay
     * compatible; change it only when the serialized form must break.
     */
    private static final long serialVersionUID = -1546227366517405470L;

    private Long modelId;
    private Long datasetId;
    private Map<String, Long> viewMap;
    private Map<String, Set<String>> memberInfo;
    /**
     * Set only through the five-argument constructor; there is no setter, and the other
     * constructors leave it null.
     */
    private List<RuleDto> rules;
    private Options options;
    private List<String> selectDims;
    private List<String> rowMemberRelDims;
    private List<String[]> rowMemberRelList;
    private List<String> colMemberRelDims;
    private List<String[]> colMemberRelList;

    /**
     * Leaves every field null; callers fill the request through the setters.
     */
    public QueryRequest() {
    }

    /**
     * viewMap, rules, options, selectDims and the relation lists stay null here.
     */
    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
    }

    public QueryRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo,
                        List<RuleDto> rules) {
        // Chains to the three-argument constructor first, so model, dataset and members are set
        // the same way in both.
        this(modelId, datasetId, memberInfo);
        this.viewMap = viewMap;
        this.rules = rules;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    /**
     * ReturnChangeDataStrategy.queryBefore copies each member set of this map into a new HashSet
     * before it keeps its own request, so later edits to the caller's sets do not reach the range
     * it reads again.
     */
    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public List<String> getSelectDims() {
        return selectDims;
    }

    public void setSelectDims(List<String> selectDims) {
        this.selectDims = selectDims;
    }

    public List<String> getRowMemberRelDims() {
        return rowMemberRelDims;
    }

    public void setRowMemberRelDims(List<String> rowMemberRelDims) {
        this.rowMemberRelDims = rowMemberRelDims;
    }

    public List<String[]> getRowMemberRelList() {
        return rowMemberRelList;
    }

    public void setRowMemberRelList(List<String[]> rowMemberRelList) {
        this.rowMemberRelList = rowMemberRelList;
    }

    public List<String> getColMemberRelDims() {
        return colMemberRelDims;
    }

    public void setColMemberRelDims(List<String> colMemberRelDims) {
        this.colMemberRelDims = colMemberRelDims;
    }

    public List<String[]> getColMemberRelList() {
        return colMemberRelList;
    }

    public void setColMemberRelList(List<String[]> colMemberRelList) {
        this.colMemberRelList = colMemberRelList;
    }

    @Override
    public String toString() {
        // Prints the whole member map and view map but leaves out rules, options and the row and
        // column relations, so two requests that differ only there print alike.
        return "QueryRequest{modelId=" + modelId + ", datasetId=" + datasetId + ", memberInfo=" + memberInfo
                + ", viewMap=" + viewMap + ", selectDims=" + selectDims + '}';
    }
}
