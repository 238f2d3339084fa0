// Stand-in for the host platform's JSON helper: hands on to Jackson.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return cast(json, type, false);
    }

    public static <T> T cast(String json, Class<T> type, boolean ignoreUnknown) throws IOException {
        return MAPPER.copy().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, !ignoreUnknown).readValue(json, type);
    }
}
