package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the application platform's business object: a property map of one entity. A reference
 * property holds another DynamicObject, so a path such as "template.id" resolves through it.
 */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Built from an entity name with no type. The platform's DynamicObject is built from a
     * DynamicObjectType that fixes its properties.
     */
    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // property names are not case-sensitive on the platform
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = values.get(name.substring(0, dot));
            if (ref != null && "id".equals(name.substring(dot + 1))) {
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
            DynamicObject refObj = getDynamicObject(name.substring(0, dot));
            if (refObj != null) {
                return refObj.get(name.substring(dot + 1));
            }
        }
        return null;
    }

    /**
     * Any name is stored here, whereas the platform rejects a property its type does not define.
     */
    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** A reference set as an id resolves to the stored object of that id (ids are global). */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject || v == null ? (DynamicObject) v : MemoryStore.byId(v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            v = new DynamicObjectCollection();
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString ls = new LocaleString(v == null ? null : v.toString());
        values.put(name, ls);
        return ls;
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
