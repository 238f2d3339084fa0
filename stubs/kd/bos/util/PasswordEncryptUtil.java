// Stand-in for the host platform's password hashing: a salted SHA-256 hash (Base64) and its check.
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class PasswordEncryptUtil {
    /** The stored form of a password (the host writes it when a password is saved). */
    public static String getPasswordWithSalt(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkPasswordWithSalt(String salt, String password, String storedHash) {
        return password != null && storedHash != null
                && MessageDigest.isEqual(getPasswordWithSalt(salt, password).getBytes(StandardCharsets.UTF_8),
                        storedHash.trim().getBytes(StandardCharsets.UTF_8));
    }
}
