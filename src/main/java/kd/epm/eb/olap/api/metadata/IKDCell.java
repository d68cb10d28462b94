package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * A cell of the calculation engine: its meta (the member numbers, in the cube's dimension order) and value.
 */
public interface IKDCell {

    Meta getMeta();

    IKDValue getValue();

    void setValue(IKDValue value);

    /** Where a cell lies: the member number of each dimension, in the cube's dimension order. */
    interface Meta {
        /**
         * Position i holds the member number of the cube's i-th dimension, so read it by dimension
         * index.
         */
        String[] getNumber();
    }
}
