package kd.epm.eb.common.cache.impl;

/**
 * A model as the cache holds it.
 */
public class Model extends BaseCache {

    /**
     * Set from whether the model row's modeltype is "EB", and fixed for the life of this object.
     */
    private final boolean modelByEB;

    public Model(Long id, String number, String name, boolean modelByEB) {
        super(id, number, name);
        this.modelByEB = modelByEB;
    }

    /** A model of the EB kind: its dimensions have no views, and a member's shown number is its number. */
    public boolean isModelByEB() {
        return modelByEB;
    }
}
