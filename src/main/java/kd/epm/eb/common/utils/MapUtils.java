package kd.epm.eb.common.utils;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers on member scopes (dimension number to member numbers).
 */
public class MapUtils {

    /** Adds every member of src to target, dimension by dimension. */
    public static <K, V> void mergeMap(Map<K, Set<V>> src, Map<K, Set<V>> target) {
        if (src == null) {
            return;
        }
        for (Map.Entry<K, Set<V>> entry : src.entrySet()) {
            // Each key gets a new set, so target never shares a set with src. Old members keep
            // their place ahead of the added ones. Holders of target's previous set do not see the
            // merge.
            Set<V> merged = new LinkedHashSet<>();
            Set<V> old = target.get(entry.getKey());
            if (old != null) {
                merged.addAll(old);
            }
            if (entry.getValue() != null) {
                merged.addAll(entry.getValue());
            }
            target.put(entry.getKey(), merged);
        }
    }

    /** Number of cells in the scope: the product of the member counts, 0 for an empty scope. */
    public static BigInteger calcDescartes(Map<String, Set<String>> scope) {
        if (scope == null || scope.isEmpty()) {
            return BigInteger.ZERO;
        }
        BigInteger product = BigInteger.ONE;
        for (Set<String> members : scope.values()) {
            // A null member set counts as 0 and makes the product 0. BigInteger avoids overflow:
            // four dimensions of 100,000 members give 10^20 cells, beyond long.
            product = product.multiply(BigInteger.valueOf(members == null ? 0 : members.size()));
        }
        return product;
    }

    /** Rows of members in the order of dims, turned into the members of each dimension. */
    public static Map<String, Set<String>> relRowToMap(List<String[]> rows, List<String> dims) {
        Map<String, Set<String>> map = new LinkedHashMap<>(dims.size());
        for (String dim : dims) {
            // Every dimension gets a set, even when no row fills it.
            map.put(dim, new LinkedHashSet<>());
        }
        for (String[] row : rows) {
            // Short rows fill only their leading dimensions, and columns beyond dims are ignored.
            // Rows [A,X] and [B,X] give {d1:[A,B], d2:[X]}.
            for (int i = 0; i < dims.size() && i < row.length; i++) {
                map.get(dims.get(i)).add(row[i]);
            }
        }
        return map;
    }
}
