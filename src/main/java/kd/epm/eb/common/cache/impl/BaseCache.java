/*
 * Holds the id, number and name that Dataset, Dimension and Member share, each fixed when
 * constructed.
 */
package kd.epm.eb.common.cache.impl;

/**
 * What every cached model object has: its id, number and name.
 */
public abstract class BaseCache {

    private final Long id;
    private final String number;
    private final String name;

    protected BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * Printing a cached object, or joining it into text, gives its number.
     */
    @Override
    public String toString() {
        return number;
    }
}
