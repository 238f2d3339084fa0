// Stand-in for the host platform's encrypter: AES-GCM with one key; its text names the key's
// schema, "{aes}" for the default key or "{aes:<schema id>}", followed by Base64 of IV + cipher.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String prefix;
    private final SecretKeySpec key;

    Encrypter(String prefix, String keyText) {
        if (keyText == null || keyText.isEmpty()) {
            throw new IllegalStateException("no encryption key set for " + prefix);
        }
        this.prefix = prefix;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String encode(String data) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(sealed, 0, all, iv.length, sealed.length);
            return prefix + Base64.getEncoder().encodeToString(all);
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    public String decode(String text) {
        if (text == null || !text.startsWith(prefix)) {
            throw new IllegalArgumentException("not encrypted by " + prefix);
        }
        try {
            byte[] all = Base64.getDecoder().decode(text.substring(prefix.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
            return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("decrypt failed", e);
        }
    }
}
