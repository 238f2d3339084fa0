// Stand-in for the host platform's distributed cache: one in-memory map per region (the same
// region name gives the same data), entries expiring after their timeout; a hash entry keeps
// fields under one key.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    /**
     * Regions live in a static map of this one process, so unlike the platform's distributed
     * cache, nothing here is shared with other nodes or outlives a restart.
     */
    private static final Map<String, Map<String, Entry>> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Entry> entries;

    private static final class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    DistributeSessionlessCache(String region) {
        this.entries = REGIONS.computeIfAbsent(region, r -> new ConcurrentHashMap<>());
    }

    public void put(String key, String value) {
        entries.put(key, new Entry(value, Long.MAX_VALUE));
    }

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    public void put(String type, Map<String, String> fields, long timeout, TimeUnit unit) {
        Map<String, String> hash = new ConcurrentHashMap<>(fields);
        Map<String, String> old = get(type);
        if (old != null) {
            old.forEach(hash::putIfAbsent);
        }
        entries.put(type, new Entry(hash, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Entry entry = entries.get(key);
        if (entry != null && entry.expiresAt < System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry == null ? null : (T) entry.value;
    }

    public String get(String type, String field) {
        Map<String, String> hash = get(type);
        return hash == null ? null : hash.get(field);
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
