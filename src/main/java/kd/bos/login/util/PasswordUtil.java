/*
 * Password salts: a user's salt is the canonical text of the user id, so "0042", " 42" and "42"
 * give the same salt; an id that is no number is used as it is, trimmed.
 */
package kd.bos.login.util;

public class PasswordUtil {

    public static String getCorrectUserIDSalt(String userId) {
        String id = userId.trim();
        try {
            return String.valueOf(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return id;
        }
    }
}
