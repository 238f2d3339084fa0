/*
 * Login-cache keys and client names for forced logouts. A key names one user of one tenant and
 * account: login_<tenant>_<account>_<user>. The client maps (CLIENT_TYPE, THIRD_APP_TYPE) are read
 * once from the settings file login/session-clients.json on the class path; each name maps to its
 * attributes, and an unknown map type gives an empty map.
 */
package kd.bos.login.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.login.service.dto.SessionUserInfo;
import kd.bos.util.JSONUtils;

public class SessionComUtil {

    private static final String CLIENTS_FILE = "/login/session-clients.json";
    private static final Map<String, Map<String, Map<String, String>>> CLIENTS = loadClients();

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Map<String, String>>> loadClients() {
        try (InputStream in = SessionComUtil.class.getResourceAsStream(CLIENTS_FILE)) {
            if (in == null) {
                throw new IllegalStateException("missing settings file " + CLIENTS_FILE);
            }
            return Collections.unmodifiableMap(JSONUtils.cast(new String(in.readAllBytes(), "utf-8"), Map.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getCacheKey(SessionUserInfo userInfo) {
        return "login_" + userInfo.getTenantId() + "_" + userInfo.getAccountId() + "_" + userInfo.getUserId();
    }

    public static List<String> getCacheKey(List<SessionUserInfo> userInfos) {
        return userInfos.stream().map(SessionComUtil::getCacheKey).collect(Collectors.toList());
    }

    public static Map<String, Map<String, String>> getClients(String type) {
        Map<String, Map<String, String>> clients = CLIENTS.get(type);
        return clients == null ? Collections.emptyMap() : clients;
    }
}
