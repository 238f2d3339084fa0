/*
 * Loads classpath ".properties" files on first use and caches one Properties object per file name
 * in static maps, which both methods use under the class lock. getProperty calls load the first
 * time a name is seen and afterwards reads from memory.
 */
package kd.bos.svc.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesUtil {

    private static Map<String, Properties> propertiesMap = new HashMap<>();
    private static Map<String, Boolean> loaded = new HashMap<>();

    public static synchronized void load(String fileName) {
        try (InputStream input = PropertiesUtil.class.getClassLoader().getResourceAsStream(fileName + ".properties")) {

            if (input == null) {
                // The name gets ".properties" appended, so callers pass "app" rather than
                // "app.properties"; a missing resource throws instead of caching an empty set.
                throw new RuntimeException("can not find config file: " + fileName);
            }
            // Reuses the existing Properties for this name, so calling load again merges the
            // file's keys over the ones already held.
            Properties properties = propertiesMap.getOrDefault(fileName, new Properties());
            properties.load(input);
            propertiesMap.put(fileName, properties);
            loaded.put(fileName, true);
        } catch (IOException ex) {
            throw new RuntimeException("load config file err", ex);
        }
    }

    public static synchronized String getProperty(String fileName, String key) {
        if (!loaded.getOrDefault(fileName, false)) {
            load(fileName);
        }
        // Returns null when the key is absent from the file.
        return propertiesMap.get(fileName).getProperty(key);
    }
}
