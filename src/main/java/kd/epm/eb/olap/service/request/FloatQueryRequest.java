package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A query of the rows of one float area of a report: the float dimensions whose member rows are asked
 * for, the fixed (column) dimensions with the member combinations of the columns, and the members per
 * dimension of the area.
 */
public class FloatQueryRequest implements Serializable {

    /**
     * Fixed so serialized instances stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -2879305527158866224L;

    private final Long modelId;
    private final Long datasetId;
    private final String number;
    private final int seq;
    private final List<String> floatDims;
    private final FixedDim fixedDim;
    private final Map<String, Set<String>> memberInfo;
    /**
     * Null until set; the constructor does not take it.
     */
    private Map<String, Long> viewMap;
    /** 1: a gather range (rows of summary members, where the template's rules are calculated first). */
    private int rangeType;
    /** Keep only the topmost summary members of the float dimensions. */
    private boolean filterTopItems;

    /**
     * The lists, map and FixedDim are kept as given, so later changes by the caller show through
     * the getters.
     */
    public FloatQueryRequest(Long modelId, Long datasetId, String number, int seq, List<String> floatDims,
                             FixedDim fixedDim, Map<String, Set<String>> memberInfo) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
        this.fixedDim = fixedDim;
        this.memberInfo = memberInfo;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public String getNumber() {
        return number;
    }

    public int getSeq() {
        return seq;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public FixedDim getFixedDim() {
        return fixedDim;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    /**
     * 0 until set, which is not a gather range.
     */
    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public boolean isFilterTopItems() {
        return filterTopItems;
    }

    public void setFilterTopItems(boolean filterTopItems) {
        this.filterTopItems = filterTopItems;
    }

    /** The fixed dimensions of the area and the member combination of each column (one member per dimension, in order). */
    public static class FixedDim implements Serializable {

        private static final long serialVersionUID = 5012357613287964411L;

        private final List<String> dimNumbers;
        private final List<List<String>> memberNumbers;

        /**
         * Each inner list of memberNumbers should match dimNumbers in length and order; nothing
         * here checks that.
         */
        public FixedDim(List<String> dimNumbers, List<List<String>> memberNumbers) {
            this.dimNumbers = dimNumbers;
            this.memberNumbers = memberNumbers;
        }

        public List<String> getDimNumbers() {
            return dimNumbers;
        }

        public List<List<String>> getMemberNumbers() {
            return memberNumbers;
        }
    }
}
