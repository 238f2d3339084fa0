// Stand-in for the host platform's entity type: its name, display name, app, fields, reference
// fields (field -> referenced entity) and entries (entry name -> entry type), read from stubs/entities.json.
package kd.bos.entity;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityType {
    private final String name;
    private final LocaleString displayName;
    private final String appId;
    private final Map<String, IDataEntityProperty> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, String> refs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, EntityType> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public EntityType(String name, String displayName, String appId) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.appId = appId;
        addProperty("id");
    }

    void addProperty(String propertyName) {
        properties.put(propertyName, () -> propertyName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getAppId() {
        return appId;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    /** The entity a reference field points at, or null for any other field. */
    public String getRefEntity(String field) {
        return refs.get(field);
    }

    /** The type of an entry's rows, or null when the name is no entry. */
    public EntityType getEntry(String entryName) {
        return entries.get(entryName);
    }
}
