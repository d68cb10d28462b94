package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of one float area of a report: for each row the members of the float dimensions.
 */
public class FloatRows implements Serializable {

    private static final long serialVersionUID = 2409152793627342585L;

    private final String number;
    private final int seq;
    /**
     * Held as given, not copied.
     */
    private final List<String> floatDims;
    /**
     * Zero until setRangeType. The value is never checked.
     */
    private int rangeType;
    /**
     * Null, not empty, until setFloatRows, so read it with a null check.
     */
    private List<FloatRow> floatRows;

    public FloatRows(String number, int seq, List<String> floatDims) {
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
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

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public List<FloatRow> getFloatRows() {
        return floatRows;
    }

    public void setFloatRows(List<FloatRow> floatRows) {
        this.floatRows = floatRows;
    }

    /** One float row: the members of the float dimensions, and (if asked) the members of the rest it spans. */
    public static class FloatRow implements Serializable {

        private static final long serialVersionUID = -6870150929542180113L;

        /**
         * The member numbers of this row's float dimensions.
         */
        private List<String> colItems;
        /**
         * Dimension number -> member numbers. Stays null when the other dimensions' members were
         * not asked for.
         */
        private Map<String, Set<String>> rowMemberMap;

        public List<String> getColItems() {
            return colItems;
        }

        public void setColItems(List<String> colItems) {
            this.colItems = colItems;
        }

        public Map<String, Set<String>> getRowMemberMap() {
            return rowMemberMap;
        }

        public void setRowMemberMap(Map<String, Set<String>> rowMemberMap) {
            this.rowMemberMap = rowMemberMap;
        }
    }
}
