package kd.epm.eb.common.cache.utils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one instance of each distinct collection, so that many equal member sets share one object.
 *
 * @param <K> what the collection's elements are keyed by (its element type)
 * @param <C> the collection type
 */
public class CollectionCache<K, C extends Collection<K>> {

    /**
     * Keys are the kept instances themselves, and entries are never removed. A kept collection
     * changed later no longer hashes to its entry.
     */
    private final Map<C, C> instances = new ConcurrentHashMap<>();

    /** The instance kept for collections equal to this one; this one is kept if there is none yet. */
    public C valueOf(C collection) {
        if (collection == null) {
            return null;
        }
        // putIfAbsent is atomic, so concurrent callers with equal collections all get the same
        // instance.
        C kept = instances.putIfAbsent(collection, collection);
        return kept == null ? collection : kept;
    }
}
