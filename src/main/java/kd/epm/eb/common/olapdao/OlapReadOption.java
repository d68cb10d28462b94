package kd.epm.eb.common.olapdao;

/**
 * Options of a cube query.
 */
public class OlapReadOption {

    /** The first row of the request's row and column member relations is a header of dimension numbers. */
    private boolean hasDimHead;

    /** The query asks for float members (distinct member rows) rather than cells. */
    private boolean floatMember;

    /** Dynamic members computed by the server's second engine; the OLAP server stand-in has no dynamic members. */
    private boolean useDynamicCalcV2 = true;

    /** Most rows a query may fetch; 0 means no limit. */
    private int fetchOlapDataLimit;

    /** Over the limit: raise an error, or return the rows up to the limit. */
    private boolean dataOverLimitThrowErr = true;

    /** Positions of the selected dimensions left out of object rows. */
    private int[] excludes = new int[0];

    /** Drop the cells the current user may not read. */
    private boolean filterPermRead = true;

    /**
     * When true, row 0 holds dimension numbers, so member data starts at row 1.
     */
    public boolean isHasDimHead() {
        return hasDimHead;
    }

    public void setHasDimHead(boolean hasDimHead) {
        this.hasDimHead = hasDimHead;
    }

    public void setFloatMember(boolean floatMember) {
        this.floatMember = floatMember;
    }

    public void setUseDynamicCalcV2(boolean useDynamicCalcV2) {
        this.useDynamicCalcV2 = useDynamicCalcV2;
    }

    /**
     * 0 means no limit. A negative value is not checked here.
     */
    public int getFetchOlapDataLimit() {
        return fetchOlapDataLimit;
    }

    public void setFetchOlapDataLimit(int fetchOlapDataLimit) {
        this.fetchOlapDataLimit = fetchOlapDataLimit;
    }

    public boolean isDataOverLimitThrowErr() {
        return dataOverLimitThrowErr;
    }

    public void setDataOverLimitThrowErr(boolean dataOverLimitThrowErr) {
        this.dataOverLimitThrowErr = dataOverLimitThrowErr;
    }

    /**
     * Returns the live array, not a copy. The default is empty, so nothing is excluded unless set.
     */
    public int[] getExcludes() {
        return excludes;
    }

    /**
     * Null is accepted, and getExcludes then returns null.
     */
    public void setExcludes(int[] excludes) {
        this.excludes = excludes;
    }

    /**
     * True by default, so reads drop cells the user may not read unless this is turned off.
     */
    public boolean isFilterPermRead() {
        return filterPermRead;
    }

    public void setFilterPermRead(boolean filterPermRead) {
        this.filterPermRead = filterPermRead;
    }
}
