package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the application platform's database: business objects kept in memory per entity name, keyed by id.
 * The platform's service helpers read and write it; nothing else of the platform is rebuilt.
 */
public final class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new ConcurrentHashMap<>();

    private MemoryStore() {
    }

    static Map<Object, DynamicObject> table(String entity) {
        return ENTITIES.computeIfAbsent(entity, k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    public static void save(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            id = DBServiceHelper.genGlobalLongId();
            obj.set("id", id);
        }
        table(obj.getEntityName()).put(key(id), obj);
    }

    static Object key(Object id) {
        return id instanceof Number ? ((Number) id).longValue() : id;
    }

    static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows;
        synchronized (table(entity)) {
            rows = table(entity).values().stream().filter(o -> QFilter.testAll(filters, o)).collect(Collectors.toList());
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = Comparator.comparing(o -> (Comparable) o.get(words[0]),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        return rows;
    }

    /** A row of the selected fields only, each under its alias ("path as alias") or as written. */
    static DynamicObject project(DynamicObject obj, String fields) {
        DynamicObject row = new DynamicObject(obj.getEntityName());
        for (String field : fields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+");
            Object v = obj.get(parts[0].trim());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            row.set(parts.length > 1 ? parts[1].trim() : parts[0].trim(), v);
        }
        return row;
    }

    /** The stored object of an id, in whichever entity (ids are handed out globally), or null. */
    public static DynamicObject byId(Object id) {
        Object key = key(id);
        for (Map<Object, DynamicObject> table : ENTITIES.values()) {
            DynamicObject obj = table.get(key);
            if (obj != null) {
                return obj;
            }
        }
        return null;
    }

    /** A copy that can be changed without changing the stored object; entry rows are copied too. */
    static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getEntityName());
        obj.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(copy(row)));
                v = rows;
            }
            copy.set(k, v);
        });
        return copy;
    }

    static List<DynamicObject> copies(List<DynamicObject> rows) {
        List<DynamicObject> result = new ArrayList<>(rows.size());
        rows.forEach(o -> result.add(copy(o)));
        return result;
    }
}
