// Stand-in for the host platform's metadata cache: entity types read once from the schema file
// entities.json (stubs/); an unknown entity throws. Each entity is also a bos_entityobject row.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

/**
 * Lookups ignore case and a null name throws like an unknown one. Entry types take the entry name
 * as display name and the parent's app; when the schema defines bos_entityobject, each entity,
 * entries excluded, is saved as one of its rows at class load.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entities.json")) {
            Map<String, Map<String, Object>> schema = new ObjectMapper().readValue(in, Map.class);
            schema.forEach((name, def) -> {
                MainEntityType type = new MainEntityType(name, (String) def.get("name"), (String) def.get("app"));
                fill(type, def);
                TYPES.put(name, type);
            });
            seedEntityObjects();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every schema entity is a bos_entityobject row (pk and number = entity name), as bills reference it. */
    private static void seedEntityObjects() {
        MainEntityType objectType = TYPES.get("bos_entityobject");
        if (objectType != null) {
            TYPES.values().forEach(type -> {
                DynamicObject row = new DynamicObject(objectType, type.getName());
                row.set("number", type.getName());
                row.set("name", type.getDisplayName());
                DataStore.save(row);
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static void fill(EntityType type, Map<String, Object> def) {
        for (String field : (List<String>) def.getOrDefault("fields", List.of())) {
            type.addProperty(field);
        }
        ((Map<String, String>) def.getOrDefault("refs", Map.of())).forEach((field, ref) -> {
            type.addProperty(field);
            type.refs.put(field, ref);
        });
        ((Map<String, Map<String, Object>>) def.getOrDefault("entries", Map.of())).forEach((entry, entryDef) -> {
            EntityType entryType = new EntityType(entry, entry, type.getAppId());
            fill(entryType, entryDef);
            type.addProperty(entry);
            type.entries.put(entry, entryType);
        });
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = entityName == null ? null : TYPES.get(entityName);
        if (type == null) {
            throw new KDException(new ErrorCode("bos.entityNotFound", "entity %s not found"), entityName);
        }
        return type;
    }
}
