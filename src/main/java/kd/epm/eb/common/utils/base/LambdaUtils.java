package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Helpers that run a block of code in place.
 */
public class LambdaUtils {

    public static void run(Runnable block) {
        block.run();
    }

    public static <T> T get(Supplier<T> block) {
        return block.get();
    }

    /** The first item that matches, or null. */
    public static <T> T getTarget(Collection<T> items, Predicate<? super T> matcher) {
        // A null collection gives null, the same as no match.
        if (items == null) {
            return null;
        }
        for (T item : items) {
            // First in iteration order; for an unordered collection, which match comes first is
            // not fixed.
            if (matcher.test(item)) {
                return item;
            }
        }
        return null;
    }

    /** The items that match (left) and those that do not (right), each in the given order. */
    public static <T> Pair<List<T>, List<T>> getMatchedAndNotMatchedListPair(Collection<T> items, Predicate<? super T> matcher) {
        List<T> matched = new ArrayList<>();
        List<T> notMatched = new ArrayList<>();
        // A null collection gives two empty lists, never null.
        if (items != null) {
            for (T item : items) {
                (matcher.test(item) ? matched : notMatched).add(item);
            }
        }
        return Pair.of(matched, notMatched);
    }
}
