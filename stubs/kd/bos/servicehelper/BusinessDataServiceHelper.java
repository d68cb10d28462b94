package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Stand-in for the application platform's business data service over the in-memory store: whole objects. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /**
     * selectFields is ignored in this stub: every field of each matching stored object is copied,
     * whereas the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.copies(MemoryStore.find(entityName, filters, null));
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject obj = MemoryStore.table(entityName).get(MemoryStore.key(pk));
        return obj == null ? null : MemoryStore.copy(obj);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, entityName);
            if (obj != null) {
                result.put(pk, obj);
            }
        }
        return result;
    }

}
