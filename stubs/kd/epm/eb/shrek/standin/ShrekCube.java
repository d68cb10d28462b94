package kd.epm.eb.shrek.standin;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for one cube of the OLAP server: its cells (one member of each dimension -> value),
 * kept in memory. Saves, selections within member sets, distinct member rows, the members holding
 * data in a range, and rule calculation over the server's short form (see {@link ShrekFormula}).
 */
public class ShrekCube {

    private final String number;
    private final List<String> dims;
    private final Map<List<String>, Object> cells = new LinkedHashMap<>();

    ShrekCube(String number, List<String> dims) {
        this.number = number;
        this.dims = Collections.unmodifiableList(new ArrayList<>(dims));
    }

    public List<String> getDims() {
        return dims;
    }

    /** Stores a value at the cell of these members (one per dimension); a null value clears the cell. */
    public synchronized void save(Map<String, String> members, Object value) {
        List<String> key = new ArrayList<>(dims.size());
        for (String dim : dims) {
            String member = members.get(dim);
            if (member == null) {
                throw new IllegalArgumentException("cube " + number + ": no member of dimension " + dim);
            }
            key.add(member);
        }
        if (value == null) {
            cells.remove(key);
        } else {
            cells.put(key, value);
        }
    }

    /** The value at the cell of these members; null when a dimension has no member or the cell is empty. */
    public synchronized Object get(Map<String, String> members) {
        List<String> key = new ArrayList<>(dims.size());
        for (String dim : dims) {
            key.add(members.get(dim));
        }
        return cells.get(key);
    }

    /**
     * The cells whose member of each dimension lies in the range's set for it (a dimension absent
     * from the range is not restricted): members in dimension order, and the value.
     */
    public synchronized List<Map.Entry<String[], Object>> select(Map<String, ? extends Collection<String>> range) {
        List<Map.Entry<String[], Object>> result = new ArrayList<>();
        for (Map.Entry<List<String>, Object> cell : cells.entrySet()) {
            if (inRange(cell.getKey(), range)) {
                result.add(new AbstractMap.SimpleEntry<>(cell.getKey().toArray(new String[0]), cell.getValue()));
            }
        }
        return result;
    }

    /** The distinct member rows of the given dimensions among the cells within the range, in the order first met. */
    public List<String[]> distinct(List<String> rowDims, Map<String, ? extends Collection<String>> range) {
        Set<List<String>> rows = new LinkedHashSet<>();
        for (Map.Entry<String[], Object> cell : select(range)) {
            List<String> row = new ArrayList<>(rowDims.size());
            for (String dim : rowDims) {
                int i = dims.indexOf(dim);
                row.add(i < 0 ? null : cell.getKey()[i]);
            }
            rows.add(row);
        }
        List<String[]> result = new ArrayList<>(rows.size());
        rows.forEach(row -> result.add(row.toArray(new String[0])));
        return result;
    }

    /**
     * Per dimension, the members that hold data within the range; the skipped dimensions keep the
     * range's set as given. Empty when no cell lies in the range.
     */
    public Map<String, Set<String>> membersWithData(Map<String, ? extends Collection<String>> range, Collection<String> skipDims) {
        Map<String, Set<String>> result = new HashMap<>();
        List<Map.Entry<String[], Object>> selected = select(range);
        if (selected.isEmpty()) {
            return result;
        }
        for (int i = 0; i < dims.size(); i++) {
            String dim = dims.get(i);
            if (skipDims != null && skipDims.contains(dim)) {
                if (range.get(dim) != null) {
                    result.put(dim, new LinkedHashSet<>(range.get(dim)));
                }
                continue;
            }
            Set<String> members = new LinkedHashSet<>();
            for (Map.Entry<String[], Object> cell : selected) {
                members.add(cell.getKey()[i]);
            }
            result.put(dim, members);
        }
        return result;
    }

    /**
     * Calculates a rule: for each target cell in the range (its members of the left side's
     * dimensions replaced by the left side's "Dim@M,.." members), evaluates the right side in the
     * short form and stores the result at the target; all reads see the cells as they were before.
     * Unless fullCompute, a target is only written when it holds a value or the right side found data
     * (or reads no cell, as a constant does).
     *
     * @return the number of cells written or cleared
     */
    public int calc(String left, String right, Map<String, ? extends Collection<String>> range, boolean fullCompute) {
        Map<String, String> leftMembers = ShrekFormula.parseMembers(left);
        ShrekFormula formula = ShrekFormula.parse(right);
        List<List<String>> axes = new ArrayList<>(dims.size());
        for (int i = 0; i < dims.size(); i++) {
            String dim = dims.get(i);
            Collection<String> members = leftMembers.containsKey(dim) ? Collections.singleton(leftMembers.get(dim)) : range.get(dim);
            if (members == null) {
                members = membersWithData(Collections.emptyMap(), null).getOrDefault(dim, Collections.emptySet());
            }
            axes.add(new ArrayList<>(members));
        }
        Map<Map<String, String>, Object> results = new LinkedHashMap<>();
        int[] index = new int[dims.size()];
        while (axes.stream().noneMatch(List::isEmpty)) {
            Map<String, String> target = new HashMap<>();
            for (int i = 0; i < dims.size(); i++) {
                target.put(dims.get(i), axes.get(i).get(index[i]));
            }
            ShrekFormula.Context context = new ShrekFormula.Context(this, target);
            Object value = formula.eval(context);
            if (fullCompute || context.hasReadData() || get(target) != null) {
                results.put(target, value);
            }
            int i = dims.size() - 1;
            while (i >= 0 && ++index[i] == axes.get(i).size()) {
                index[i--] = 0;
            }
            if (i < 0) {
                break;
            }
        }
        results.forEach(this::save);
        return results.size();
    }

    private boolean inRange(List<String> key, Map<String, ? extends Collection<String>> range) {
        for (int i = 0; i < dims.size(); i++) {
            Collection<String> members = range.get(dims.get(i));
            if (members != null && !members.contains(key.get(i))) {
                return false;
            }
        }
        return true;
    }
}
