package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/** A request to run the rule chain set off by changed cells of a dataset. */
public class RuleExecutionRequest {
    /**
     * Plain holder: every field starts null and nothing here checks that they are set.
     */
    private Long modelId;
    private Long datasetId;
    /** The changed cells. */
    private List<BGCell> cells;
    /** RuleExecuteTypeEnum type. */
    private String exeType;
    /** Trace id of the failed run this request retries. */
    private String retrySrcTraceid;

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

    public List<BGCell> getCells() {
        return cells;
    }

    /**
     * Keeps the caller's list, not a copy, so later changes to it show in the request.
     */
    public void setCells(List<BGCell> cells) {
        this.cells = cells;
    }

    public String getExeType() {
        return exeType;
    }

    public void setExeType(String exeType) {
        this.exeType = exeType;
    }

    public String getRetrySrcTraceid() {
        return retrySrcTraceid;
    }

    public void setRetrySrcTraceid(String retrySrcTraceid) {
        this.retrySrcTraceid = retrySrcTraceid;
    }
}
