package kd.epm.eb.olap.impl.execute.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Joins the ranges (dimension number to member numbers) that two sides of an expression need. A
 * null range or an "ignore" range (IExpress.createIgnoreRange, e.g. of a number) needs nothing, so
 * the other side's range is the result. Only the dimensions given are kept.
 */
public class RangeMapUtils {

    /**
     * Per dimension, the members either side needs.
     */
    public static Map<String, Set<String>> union(String[] dimensionNum, Map<String, Set<String>> left, Map<String, Set<String>> right) {
        return merge(dimensionNum, left, right, true);
    }

    /**
     * Per dimension, the members both sides need; a dimension that only one side names keeps that
     * side's members.
     */
    public static Map<String, Set<String>> intersection(String[] dimensionNum, Map<String, Set<String>> left, Map<String, Set<String>> right) {
        return merge(dimensionNum, left, right, false);
    }

    private static boolean isSkip(Map<String, Set<String>> range) {
        return range == null || range.containsKey("ignore");
    }

    private static Map<String, Set<String>> merge(String[] dimensionNum, Map<String, Set<String>> left,
            Map<String, Set<String>> right, boolean union) {
        // The other side is returned as is, neither copied nor narrowed to dimensionNum. If both
        // sides are null, the result is null. If one side is null and the other is an ignore
        // range, the ignore range comes back.
        if (isSkip(left)) {
            return right;
        }
        if (isSkip(right)) {
            return left;
        }
        Set<String> dims = new LinkedHashSet<>();
        // Without a dimension list, every dimension named by either side is kept.
        if (dimensionNum != null) {
            dims.addAll(Arrays.asList(dimensionNum));
        } else {
            dims.addAll(left.keySet());
            dims.addAll(right.keySet());
        }
        Map<String, Set<String>> result = new HashMap<>(dims.size());
        for (String dim : dims) {
            Set<String> leftSet = left.get(dim);
            Set<String> rightSet = right.get(dim);
            // A dimension that neither side names is left out, not mapped to an empty set.
            if (leftSet == null && rightSet == null) {
                continue;
            }
            // Works on a copy, so the caller's sets are never changed.
            Set<String> members = new HashSet<>(leftSet == null ? rightSet : leftSet);
            if (leftSet != null && rightSet != null) {
                if (union) {
                    members.addAll(rightSet);
                } else {
                    // For example, {A,B} and {B,C} give {B} here but {A,B,C} for a union. An empty
                    // intersection stays in the result as an empty set.
                    members.retainAll(rightSet);
                }
            }
            result.put(dim, members);
        }
        return result;
    }
}
