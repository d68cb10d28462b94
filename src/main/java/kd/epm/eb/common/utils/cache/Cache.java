package kd.epm.eb.common.utils.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared text cache of the application (key to text), such as the rule-publishing flags
 * "CACHE_BIND_RULE_TO_TEMPLATE_" + business model id that rule publishing sets while it runs.
 */
public class Cache {

    private static final Cache INSTANCE = new Cache();

    /**
     * ConcurrentHashMap rejects null values, which is why put removes the key for null.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static Cache get() {
        return INSTANCE;
    }

    /**
     * Null when the key has no value. Values live only in this process's memory.
     */
    public String get(String key) {
        return values.get(key);
    }

    /** Sets the value of a key; a null value removes it. */
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
