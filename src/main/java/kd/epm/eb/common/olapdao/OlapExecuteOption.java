package kd.epm.eb.common.olapdao;

/**
 * Options of a rule run on the OLAP server.
 */
public class OlapExecuteOption {

    /**
     * Full compute: every cell of the calculation range is computed and written. Otherwise only the cells
     * where the rule finds data (or reads no cell, as a constant does) or the target already holds a value.
     */
    private boolean fullComputeMode;

    /**
     * False by default. calcRule treats a null option the same way.
     */
    public boolean isFullComputeMode() {
        return fullComputeMode;
    }

    public void setFullComputeMode(boolean fullComputeMode) {
        this.fullComputeMode = fullComputeMode;
    }
}
