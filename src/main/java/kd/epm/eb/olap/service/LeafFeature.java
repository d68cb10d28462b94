package kd.epm.eb.olap.service;

/**
 * The execution range of a rule as the module's own checks see it (stored as the rule's "executerange"):
 * all cells, leaf cells only, or non-leaf cells only. The MDX engine has its own
 * {@link kd.epm.eb.algo.olap.LeafFeature} with the same codes.
 */
public enum LeafFeature {
    ALL("0"), LEAF("1"), NOTLEAF("2");

    private final String code;

    LeafFeature(String code) {
        this.code = code;
    }

    /** The feature from its code ("0", "1", "2") or its name. */
    public static LeafFeature of(String value) {
        for (LeafFeature feature : values()) {
            if (feature.code.equals(value) || feature.name().equalsIgnoreCase(value)) {
                return feature;
            }
        }
        throw new IllegalArgumentException("Unknown leaf feature: " + value);
    }

    /** Whether the two ranges meet: ALL meets every range, LEAF and NOTLEAF only themselves. */
    public boolean isEquals(LeafFeature other) {
        return this == other || this == ALL || other == ALL;
    }
}
