// Stand-in of the platform: a data object of an entity, holding the properties set on it.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Property names ignore case. A reference holds the referenced id, and {@code get("a.id")} reads it.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The properties this object holds, by lower-case name. */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        return values.get(key.endsWith(".id") ? key.substring(0, key.length() - 3) : key);
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(), value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }
}
