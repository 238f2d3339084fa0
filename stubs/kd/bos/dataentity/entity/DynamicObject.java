// Stand-in for the host platform's data object: a map of values with case-insensitive property
// names. A reference field stores the referenced pk: get(f) loads the referenced row from the
// store, get(f + "_id") gives the pk. An entry name gives the collection of its rows.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.EntityType;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public DynamicObject(EntityType type, Object pk) {
        this(type);
        if (pk != null) {
            values.put("id", pk);
        }
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public EntityType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * A reference field keeps only the referenced pk here, and each get loads a fresh row from the
     * store. Changes made to an object passed to set are therefore not seen again, whereas the
     * platform's data object holds the referenced object itself.
     */
    public Object get(String name) {
        String ref = type.getRefEntity(name);
        if (ref != null) {
            Object pk = values.get(name);
            return pk == null ? null : DataStore.load(ref, pk);
        }
        if (name.toLowerCase().endsWith("_id") && type.getRefEntity(name.substring(0, name.length() - 3)) != null) {
            return values.get(name.substring(0, name.length() - 3));
        }
        EntityType entry = type.getEntry(name);
        if (entry != null) {
            return values.computeIfAbsent(name, k -> new DynamicObjectCollection(entry));
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObject && type.getRefEntity(name) != null) {
            value = ((DynamicObject) value).getPkValue();
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || String.valueOf(value).isBlank() ? 0L : Long.parseLong(String.valueOf(value).trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value)));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A deep copy: entry rows are copied too, so a stored row is never shared with its caller. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.dataEntityState.setFromDatabase(dataEntityState.getFromDatabase());
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getItemType());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
                value = rows;
            }
            copy.values.put(name, value);
        });
        return copy;
    }
}
