package kd.epm.eb.common.olapdao;

/**
 * Options of a float member query (the member rows a report's float area shows).
 */
public class OlapFloatOption {

    /** Use the float query of newer OLAP servers (distinct member rows from the server). */
    private boolean floatNew;

    /** Calculate the template's rules on gather ranges before reading the rows. */
    private boolean needCalcRule = true;

    /** Give each row the members of the other dimensions it spans. */
    private boolean collectRowMemberInfo;

    /** Most cells a query may fetch; 0 means no limit. */
    private int fetchOlapDataLimit;

    /** Over a limit: raise an error, or keep what was read up to it. */
    private boolean dataOverLimitThrowErr = true;

    /** Most float rows of one call. */
    private long floatRowCnt = 10000L;

    /**
     * False by default, so the older float query is used unless set.
     */
    public boolean isFloatNew() {
        return floatNew;
    }

    public void setFloatNew(boolean floatNew) {
        this.floatNew = floatNew;
    }

    /**
     * True by default, so the template's rules run before the rows are read unless this is turned
     * off.
     */
    public boolean isNeedCalcRule() {
        return needCalcRule;
    }

    public void setNeedCalcRule(boolean needCalcRule) {
        this.needCalcRule = needCalcRule;
    }

    public boolean isCollectRowMemberInfo() {
        return collectRowMemberInfo;
    }

    public void setCollectRowMemberInfo(boolean collectRowMemberInfo) {
        this.collectRowMemberInfo = collectRowMemberInfo;
    }

    /**
     * These three have no setters, so they keep their defaults: no limit, an error over the limit,
     * and at most 10000 rows.
     */
    public int getFetchOlapDataLimit() {
        return fetchOlapDataLimit;
    }

    public boolean isDataOverLimitThrowErr() {
        return dataOverLimitThrowErr;
    }

    public long getFloatRowCnt() {
        return floatRowCnt;
    }
}
