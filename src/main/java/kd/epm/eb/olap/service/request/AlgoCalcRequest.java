/*
 * Carries the inputs for a rule calculation run: the model, the target dataset, member scope per
 * dimension, optional plan views, the rules to run and an Options bundle. Row and column member
 * relations, the bp offset map and the command flag are set through setters after construction.
 * The of factory builds one from a QueryRequest, and toString gives a compact line for logging.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.jetbrains.annotations.NotNull;

/**
 * Every field is a reference or boolean, so an instance holds the caller's maps and lists as
 * given.
 */
public class AlgoCalcRequest implements Serializable {

    /**
     * Fixed serialization id, so changing fields does not by itself break reading older serialized
     * requests.
     */
    private static final long serialVersionUID = 2035406775270326747L;
    private Long modelId;

    //目标/内部数据集Id
    private Long datasetId;

    //计划维视图 {维度number:视图id}
    private Map<String,Long> viewMap;
    //<维度number, [<成员number样式>]
    private Map<String, Set<String>> memberInfo;

    /**
     * Each RuleDto contributes its number to toString; a null list prints as empty brackets.
     */
    private List<RuleDto> rules;

    /**
     * Set to a default Options by the constructors without an options argument, so getOptions is
     * non-null unless a null is passed in or set later.
     */
    private Options options;

    //行维度列表
    private List<String> rowMemberRelDims;
    //行成员对应列表
    private List<String[]> rowMemberRelList;

    //列维度列表
    private List<String> colMemberRelDims;
    //列成员对应列表
    private List<String[]> colMemberRelList;

    /**
     * bp使用类别的维度和偏移量
     */
    private Map<String, String> bpOffsetMemMap;
    //是否为指令公式，指令公式使用简单解析模式
    private boolean ruleExecCommand;

    /**
     * Only options is filled; all other references stay null and ruleExecCommand is false until
     * set.
     */
    public AlgoCalcRequest() {
        this.options = new Options();
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        this.rules = rules;
        this.options = new Options();
    }

    /**
     * The options passed are stored as given, including null, which toString handles by printing
     * empty brackets.
     */
    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules, Options options) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        this.rules = rules;
        this.options = options;
    }

    public AlgoCalcRequest(Long modelId,Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this.modelId = modelId;
        this.datasetId=datasetId;
        this.viewMap = viewMap;
        this.memberInfo = memberInfo;
        this.rules = rules;
        this.options = new Options();
    }

    public AlgoCalcRequest(Long modelId,Long datasetId, Map<String, Long> viewMap,
                           Map<String, Set<String>> memberInfo, List<RuleDto> rules, Options options) {
        this.modelId = modelId;
        this.datasetId=datasetId;
        this.viewMap = viewMap;
        this.memberInfo = memberInfo;
        this.rules = rules;
        this.options = options;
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

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    public void setRules(List<RuleDto> rules) {
        this.rules = rules;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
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

    public boolean isRuleExecCommand() {
        return ruleExecCommand;
    }

    public void setRuleExecCommand(boolean ruleExecCommand) {
        this.ruleExecCommand = ruleExecCommand;
    }

    public Map<String, String> getBpOffsetMemMap() {
        return bpOffsetMemMap;
    }

    public void setBpOffsetMemMap(Map<String, String> bpOffsetMemMap) {
        this.bpOffsetMemMap = bpOffsetMemMap;
    }

    /**
     * Copies model id, dataset id, member info, view map and rules from the query request, storing
     * whatever its getters return; options stay at the defaults from the no-arg constructor, and
     * the row and column relations, bp offset map and command flag are left unset.
     */
    public static AlgoCalcRequest of(@NotNull QueryRequest request) {
        AlgoCalcRequest calcRequest = new AlgoCalcRequest();
        calcRequest.setModelId(request.getModelId());
        calcRequest.setDatasetId(request.getDatasetId());
        calcRequest.setMemberInfo(request.getMemberInfo());
        calcRequest.viewMap=request.getViewMap();
        calcRequest.rules = request.getRules();
        return calcRequest;
    }

    @Override
    public String toString() {
        // Only the row relation list is counted; a null list counts as 0 so the log line never
        // throws on it.
        int memberRelListSize = rowMemberRelList != null ? rowMemberRelList.size() : 0;
        // The dataset id is printed under the label bizModelId, and column dimensions, column
        // relations and the bp offset map are left out; e.g. rules R1 and R2 with no row dims give
        // "ruleNumbers=[R1,R2]" and "memberRelDims=[null]".
        return "modelId=" + modelId
                + ", bizModelId=" + datasetId
                + ", ruleNumbers=[" + (rules != null ? rules.stream().map(RuleDto::getNumber).collect(Collectors.joining(",")) : "") + "]"
                + ", options=[" + (options == null ? "" : options.toString()) + "]"
                + ", memberRelDims=[" + rowMemberRelDims + "]"
                + ", memberRelListSize=[" + memberRelListSize + "]"
                + ", memberInfo={" + memberInfo + '}';

    }
}
