// Stand-in for the host platform's main entity type: an entity type with its entries.
package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

public class MainEntityType extends EntityType {
    public MainEntityType(String name, String displayName, String appId) {
        super(name, displayName, appId);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        all.put(getName(), this);
        all.putAll(entries);
        return all;
    }
}
