package kd.epm.eb.common.olapdao;

/**
 * Options of a cube save.
 */
public class OlapWriteOption {

    /** Drop the cells the current user may not write before saving. */
    private boolean validPerm = true;

    /**
     * Raise an error when a cell to save is locked; otherwise the locked cells are left out. The OLAP
     * server stand-in holds no data locks, so no cell is locked here.
     */
    private boolean dataLockThrowErr = true;

    public boolean isValidPerm() {
        return validPerm;
    }

    /**
     * Defaults to true, so a save drops the cells the user may not write unless this is turned
     * off.
     */
    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }

    public void setDataLockThrowErr(boolean dataLockThrowErr) {
        this.dataLockThrowErr = dataLockThrowErr;
    }
}
