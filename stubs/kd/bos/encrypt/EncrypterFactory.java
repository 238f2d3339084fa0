// Stand-in for the host platform's encrypter factory: one AES encrypter per schema id, keyed by
// the setting encrypt.schema.<id>.key (EncryptProperties).
package kd.bos.encrypt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.encrypt.util.EncryptProperties;

public class EncrypterFactory {
    private static final Map<String, Encrypter> ENCRYPTERS = new ConcurrentHashMap<>();

    public static Encrypter getSchemaBasedEncrypter(String schemaId) {
        return ENCRYPTERS.computeIfAbsent(schemaId,
                id -> new Encrypter("{aes:" + id + "}", EncryptProperties.get("encrypt.schema." + id + ".key")));
    }
}
