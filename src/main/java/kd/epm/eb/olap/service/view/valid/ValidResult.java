package kd.epm.eb.olap.service.view.valid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The findings of a validation, per row index of the file, in row order; ok when nothing was found.
 */
public class ValidResult<T> {

    /**
     * The TreeMap keeps rows in ascending index order, so findings read out in file order.
     */
    private final Map<Integer, List<T>> results = new TreeMap<>();

    public boolean isOk() {
        return results.isEmpty();
    }

    public void addValidResult(int rowIndex, T result) {
        results.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(result);
    }

    public Map<Integer, List<T>> getResults() {
        return results;
    }
}
