package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Shared service helpers.
 */
public class CommonServiceHelper {

    /**
     * Walks the Cartesian product of the lists, the last list varying fastest, and hands each
     * combination to the visitor; the walk stops when the visitor returns true. An empty list
     * gives no combination.
     */
    public static <T> void buildDescartes(List<List<T>> lists, Predicate<List<T>> visitor) {
        if (lists == null || lists.isEmpty()) {
            return;
        }
        for (List<T> list : lists) {
            // One empty list makes the product empty, so the visitor is never called.
            if (list == null || list.isEmpty()) {
                return;
            }
        }
        int[] index = new int[lists.size()];
        while (true) {
            // Each combination is a new list, so the visitor may keep it.
            List<T> combination = new ArrayList<>(lists.size());
            for (int i = 0; i < index.length; i++) {
                combination.add(lists.get(i).get(index[i]));
            }
            if (visitor.test(combination)) {
                return;
            }
            int pos = index.length - 1;
            // Odometer step: bump the last index, and on overflow reset it and carry left. With
            // sizes 2 and 3, [0,2] becomes [1,0].
            while (pos >= 0 && ++index[pos] == lists.get(pos).size()) {
                index[pos] = 0;
                pos--;
            }
            // A carry past the first list means every combination has been visited.
            if (pos < 0) {
                return;
            }
        }
    }
}
