package kd.epm.eb.olap.api.base;

/**
 * The value of a cell of the calculation engine.
 */
public interface IKDValue {

    /**
     * May be null; KDValue holds null for an empty cell.
     */
    Object getValue();
}
