package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collection helpers of the module.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> coll) {
        return !isEmpty(coll);
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... items) {
        // Keeps the given order and drops duplicates, the first one staying; a capacity of twice
        // the count means the set does not rehash while it fills.
        Set<T> set = new LinkedHashSet<>(items.length * 2);
        Collections.addAll(set, items);
        return set;
    }

    /** Maps differ when their entries differ; null and an empty map are the same. */
    public static boolean notEquals(Map<?, ?> a, Map<?, ?> b) {
        // A null map reads as empty, so notEquals(null, emptyMap) is false.
        Map<?, ?> left = a == null ? Collections.emptyMap() : a;
        Map<?, ?> right = b == null ? Collections.emptyMap() : b;
        return !left.equals(right);
    }
}
