package kd.epm.eb.common.olapdao;

/**
 * Options of a rule calculation.
 */
public class OlapCalcOption {

    /** Return only the cells the calculation changed, instead of every cell it computed. */
    private boolean returnChangeData;

    /**
     * False by default, so every computed cell is returned unless set.
     */
    public boolean isReturnChangeData() {
        return returnChangeData;
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }
}
