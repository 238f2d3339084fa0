/*
 * Checks AESGcmUtils.decryptGCM against a payload built here with the JDK cipher: a random 16-byte
 * nonce followed by the GCM ciphertext and its 128-bit tag, all Base64-encoded. The matching key
 * must return the original text, non-ASCII characters included. A different key of the same length
 * must fail the tag check with AEADBadTagException.
 */
package kd.bos.login.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AESGcmUtilsTest {

    @Test
    void decryptsWithItsKeyAndFailsWithAnother() throws Exception {
        String key = "0123456789abcdef";
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 16-character key gives 16 UTF-8 bytes, which is an AES-128 key, and the GCM tag
        // length is 128 bits.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal("口令 secret".getBytes(StandardCharsets.UTF_8));
        // Layout that decryptGCM reads back: nonce in bytes 0 to 15, then the ciphertext with the
        // tag at its end.
        byte[] all = new byte[16 + sealed.length];
        System.arraycopy(nonce, 0, all, 0, 16);
        System.arraycopy(sealed, 0, all, 16, sealed.length);
        String text = Base64.getEncoder().encodeToString(all);

        assertEquals("口令 secret", AESGcmUtils.decryptGCM(key, text));
        assertThrows(AEADBadTagException.class, () -> AESGcmUtils.decryptGCM("fedcba9876543210", text));
    }
}
