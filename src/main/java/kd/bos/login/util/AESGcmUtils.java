/*
 * Decrypts Base64 text whose first 16 bytes are the GCM nonce and whose remainder is AES
 * ciphertext with a 128-bit tag, returning UTF-8 plaintext.
 */
package kd.bos.login.util;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** * 密文解析 */
public class AESGcmUtils {

    /** * 解密 * @param key key * @param ciphertext 待解密密文 * @return 明文 * @throws Exception */
    public static String decryptGCM(String key, String ciphertext) throws Exception {
        byte[] encrypted = Base64.getDecoder().decode(ciphertext);
        byte[] iv = new byte[16];
        // Decoded input shorter than 16 bytes makes this length negative, and array creation
        // throws.
        byte[] content = new byte[encrypted.length-iv.length];
        System.arraycopy(encrypted, 0, iv, 0, iv.length);
        System.arraycopy(encrypted, iv.length, content, 0, content.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key's byte length must be 16, 24 or 32.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
        // doFinal throws when the tag does not verify, so a wrong key or altered input fails
        // instead of returning text.
        return new String(cipher.doFinal(content), "utf-8");
    }
}
