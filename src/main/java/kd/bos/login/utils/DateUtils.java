/*
 * Date-time text for login messages: the current local date-time as yyyy-MM-dd HH:mm:ss.
 */
package kd.bos.login.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtils {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String getDateTime() {
        return LocalDateTime.now().format(DATE_TIME);
    }
}
