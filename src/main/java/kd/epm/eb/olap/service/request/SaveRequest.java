/*
 * Carries the cells to write into one dataset, with the view per dimension and options, as a
 * serializable holder. Permission checking is on unless a caller turns it off with
 * setValidPerm(false).
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * A save of cube cells of a dataset; each cell names a member of every dimension of the dataset.
 */
public class SaveRequest implements Serializable {

    private static final long serialVersionUID = 7302418852361780521L;

    private Long modelId;
    private Long datasetId;
    private Map<String, Long> viewMap;
    private List<BGCell> datas;
    /** Save only the cells the current user may write. */
    private boolean validPerm = true;
    private Options options;

    /**
     * viewMap and options start null and validPerm starts true; the cell list is kept as given,
     * not copied.
     */
    public SaveRequest(Long modelId, Long datasetId, List<BGCell> datas) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.datas = datas;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    /**
     * Returns the list itself, so adding or removing cells through it changes what this request
     * saves.
     */
    public List<BGCell> getDatas() {
        return datas;
    }

    public void setDatas(List<BGCell> datas) {
        this.datas = datas;
    }

    public boolean isValidPerm() {
        return validPerm;
    }

    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    @Override
    public String toString() {
        // Prints only the cell count, 0 when the list is null, so a large save does not print
        // every cell.
        return "SaveRequest{modelId=" + modelId + ", datasetId=" + datasetId + ", cells=" + (datas == null ? 0 : datas.size()) + '}';
    }
}
