// Stand-in for the MDX engine (not rebuilt here): which cells a rule is run on (its execution range).
package kd.epm.eb.algo.olap;

public enum LeafFeature {
    ALL("0"), LEAF("1"), NOTLEAF("2");

    private final String code;

    LeafFeature(String code) {
        this.code = code;
    }

    /** The feature stored as a rule's execution range: its code or its name. */
    public static LeafFeature of(String value) {
        for (LeafFeature feature : values()) {
            if (feature.code.equals(value) || feature.name().equalsIgnoreCase(value)) {
                return feature;
            }
        }
        throw new IllegalArgumentException("Unknown leaf feature: " + value);
    }
}
