// Stand-in for the host platform's encryption settings: read from the system properties, else from
// encrypt.properties on the class path. SCHEMA_BASED_ENCRYPT_SCHEMA_IDS lists the schema ids of
// encrypt.schema.ids (comma separated; empty: the default key is used).
package kd.bos.encrypt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class EncryptProperties {
    private static final Properties FILE = new Properties();

    static {
        try (InputStream in = EncryptProperties.class.getResourceAsStream("/encrypt.properties")) {
            if (in != null) {
                FILE.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final List<String> SCHEMA_BASED_ENCRYPT_SCHEMA_IDS = new ArrayList<>();

    static {
        for (String id : get("encrypt.schema.ids", "").split(",")) {
            if (!id.trim().isEmpty()) {
                SCHEMA_BASED_ENCRYPT_SCHEMA_IDS.add(id.trim());
            }
        }
    }

    public static String get(String name) {
        return get(name, null);
    }

    private static String get(String name, String defaultValue) {
        return System.getProperty(name, FILE.getProperty(name, defaultValue));
    }
}
