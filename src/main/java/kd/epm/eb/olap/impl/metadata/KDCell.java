package kd.epm.eb.olap.impl.metadata;

import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * A cell of the calculation engine; it is its own meta.
 */
public class KDCell implements IKDCell, IKDCell.Meta {

    private final String[] number;
    private IKDValue value;

    private KDCell(String[] number) {
        // The array is held as given, so later changes by the caller show in the cell.
        this.number = number;
    }

    /** An empty cell at the members (in the cube's dimension order). */
    public static KDCell of(String[] number) {
        return new KDCell(number);
    }

    @Override
    public Meta getMeta() {
        // The cell is its own meta, so getMeta().getNumber() is this cell's number.
        return this;
    }

    @Override
    public String[] getNumber() {
        return number;
    }

    @Override
    public IKDValue getValue() {
        // Null until setValue is called.
        return value;
    }

    @Override
    public void setValue(IKDValue value) {
        this.value = value;
    }
}
