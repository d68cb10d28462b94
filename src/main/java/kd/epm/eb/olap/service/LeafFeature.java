package kd.epm.eb.olap.service;

/**
 * The execution range of a rule as the module's own checks see it (stored as the rule's "executerange"):
 * all cells, leaf cells only, or non-leaf cells only. The MDX engine has its own
 * {@link kd.epm.eb.algo.olap.LeafFeature} with the same codes.
 */
public enum LeafFeature {
    ALL, LEAF, NOTLEAF;

    /** The feature from its code ("0", "1", "2") or its name, read as the MDX engine reads it. */
    public static LeafFeature of(String value) {
        // The two enums must keep the same constant names, otherwise valueOf throws
        // IllegalArgumentException.
        return valueOf(kd.epm.eb.algo.olap.LeafFeature.of(value).name());
    }

    /** Whether the two ranges meet: ALL meets every range, LEAF and NOTLEAF only themselves. */
    public boolean isEquals(LeafFeature other) {
        // LEAF and NOTLEAF never meet. A null argument gives true only when this is ALL.
        return this == other || this == ALL || other == ALL;
    }
}
