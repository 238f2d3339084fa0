// Stand-in for the host platform's default encryption: AES with the key of the setting encrypt.key;
// decode and isEncrypted also read text of a schema-based encrypter (its schema id is in the text).
package kd.bos.encrypt;

import kd.bos.encrypt.util.EncryptProperties;

public class Encrypters {
    private static final String PREFIX = "{aes}";
    private static final String SCHEMA_PREFIX = "{aes:";

    private static Encrypter defaultEncrypter() {
        return new Encrypter(PREFIX, EncryptProperties.get("encrypt.key"));
    }

    private static Encrypter encrypterOf(String text) {
        if (text.startsWith(SCHEMA_PREFIX) && text.indexOf('}') > 0) {
            return EncrypterFactory.getSchemaBasedEncrypter(text.substring(SCHEMA_PREFIX.length(), text.indexOf('}')));
        }
        return defaultEncrypter();
    }

    public static String encode(String data) {
        return defaultEncrypter().encode(data);
    }

    public static String decode(String text) {
        return encrypterOf(text).decode(text);
    }

    public static boolean isEncrypted(String text) {
        if (text == null || !(text.startsWith(PREFIX) || text.startsWith(SCHEMA_PREFIX))) {
            return false;
        }
        try {
            decode(text);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
