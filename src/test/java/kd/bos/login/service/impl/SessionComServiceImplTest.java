/*
 * Tests the three ways SessionComServiceImpl logs users out: by user id, by client type and by
 * session id. login() seeds each client with a session attribute, a bos_onlineuser row and one
 * JSON record in the user's LOGIN_USER cache entry. A removal is then checked through alive()
 * (attribute gone), online() (row deleted), the LOGIN_EXIT message stored for the session, and the
 * records CacheLoginUtils still lists for the user. The per-instance run id is part of every
 * session id and account id, so data from one test can't match another's.
 */
package kd.bos.login.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.instance.Instance;
import kd.bos.login.service.dto.SessionUserInfo;
import kd.bos.login.util.SessionComUtil;
import kd.bos.login.util.cache.CacheLoginUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;

class SessionComServiceImplTest {
    /**
     * Login records and exit messages are kept in these two named regions, and the test reads and
     * writes them directly.
     */
    private static final DistributeSessionlessCache LOGINS = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("LOGIN_USER");
    private static final DistributeSessionlessCache EXITS = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("LOGIN_EXIT");
    private final SessionComServiceImpl service = new SessionComServiceImpl();
    /**
     * JUnit makes a new instance for each test by default, so each test method gets its own prefix
     * for accounts and session ids.
     */
    private final String run = UUID.randomUUID().toString();

    /**
     * Binds a context whose tenant and account match the ones user() puts into SessionUserInfo, so
     * the context and the seeded cache keys agree.
     */
    @BeforeEach
    void context() {
        RequestContext rc = new RequestContext();
        rc.setTenantId("t1");
        rc.setAccountId("acc" + run);
        RequestContext.set(rc);
    }

    /** Seeds a user's logins (session, online-user row, login-cache record); returns the cache key. */
    private String login(String userId, String... clients) {
        // Records keep the order the clients are given in, and the index passed to sid() is the
        // record's position, so sid("7", "mobile", 3) names the fourth client.
        List<String> records = new ArrayList<>();
        for (String client : clients) {
            String sid = sid(userId, client, records.size());
            // A non-null language attribute is what alive() takes as a live session.
            SessionDAOFactory.getSessionDAO(sid).setAttribute("language", "en_US");
            DynamicObject online = BusinessDataServiceHelper.newDynamicObject("bos_onlineuser");
            online.set("sessionid", sid);
            SaveServiceHelper.save(new DynamicObject[]{online});
            records.add(SerializationUtils.toJsonString(Map.of("sessionId", sid, "clientType", client)));
        }
        SessionUserInfo info = user(userId);
        // The whole list is stored as one JSON array of JSON strings under the user's cache key
        // and replaces any earlier value.
        LOGINS.put(SessionComUtil.getCacheKey(info), SerializationUtils.toJsonString(records));
        return SessionComUtil.getCacheKey(info);
    }

    /**
     * Example: run "r", user "1", client "web" and index 0 give "r1web0".
     */
    private String sid(String userId, String client, int n) {
        return run + userId + client + n;
    }

    private SessionUserInfo user(String userId) {
        SessionUserInfo info = new SessionUserInfo();
        info.setTenantId("t1");
        info.setAccountId("acc" + run);
        info.setUserId(userId);
        return info;
    }

    private boolean alive(String sid) {
        return SessionDAOFactory.getSessionDAO(sid).getAttribute("language") != null;
    }

    private boolean online(String sid) {
        return QueryServiceHelper.exists("bos_onlineuser", new QFilter("sessionid", "=", sid).toArray());
    }

    private String exitMessage(String sid, String type) {
        // Exit messages are stored per cluster name and session id, in a field named by the
        // message type; null means there is no message of that type.
        return EXITS.get(Instance.getClusterName() + "_" + sid, type);
    }

    @Test
    void removeSessionByUserIdLogsEverySessionOut() {
        String key1 = login("1", "web", "mobile");
        String key2 = login("2", "web");
        assertTrue(service.removeSessionByUserId(Arrays.asList("1", "2")));
        // All three sessions, across both users and both clients, must be gone from the session
        // store and the online table, and each must carry a userDisable exit message.
        for (String sid : new String[]{sid("1", "web", 0), sid("1", "mobile", 1), sid("2", "web", 0)}) {
            assertFalse(alive(sid));
            assertFalse(online(sid));
            String msg = exitMessage(sid, "userDisable");
            // The default text is checked only by its fixed prefix and by having no unfilled %s,
            // so the formatted time can vary.
            assertTrue(msg.startsWith("您的账户已于2") && !msg.contains("%s"), msg);
        }
        assertEquals(0, CacheLoginUtils.getList(key1).length);
        assertEquals(0, CacheLoginUtils.getList(key2).length);

        login("3", "web");
        // With a custom message and the flag set to true, the text is stored under the
        // empty-string type and nothing is stored under userDisable.
        assertTrue(service.removeSessionByUserId(List.of("3"), "password changed", true));
        assertEquals("password changed", exitMessage(sid("3", "web", 0), ""));
        assertNull(exitMessage(sid("3", "web", 0), "userDisable"));
        assertFalse(alive(sid("3", "web", 0)));
    }

    @Test
    void removeSessionByClientRemovesOnlyThatClientsSessions() {
        // Five sessions at indexes 0 to 4; the first two share the plain "web" type.
        String key = login("7", "web", "web", "mobile-wechat", "mobile", "web-dingtalk");
        // "web" matches only that exact type: both web sessions go, while mobile-wechat, mobile
        // and web-dingtalk stay and keep their order in the cache list.
        assertTrue(service.removeSessionByClient(user("7"), "web"));
        assertFalse(alive(sid("7", "web", 0)) || alive(sid("7", "web", 1)));
        assertFalse(online(sid("7", "web", 1)));
        assertNotNull(exitMessage(sid("7", "web", 1), "userDisable"));
        assertTrue(alive(sid("7", "mobile-wechat", 2)) && alive(sid("7", "mobile", 3)));
        // The regex pulls the sessionId value out of each remaining JSON record, so the comparison
        // is on ids in cache order.
        assertArrayEquals(new String[]{sid("7", "mobile-wechat", 2), sid("7", "mobile", 3), sid("7", "web-dingtalk", 4)},
                Arrays.stream(CacheLoginUtils.getList(key)).map(r -> r.replaceAll(".*\"sessionId\":\"([^\"]+)\".*", "$1")).toArray());

        // THIRD_APP removes mobile-wechat and web-dingtalk but not plain mobile, which leaves one
        // record.
        assertTrue(service.removeSessionByClient(user("7"), "THIRD_APP"));
        assertFalse(alive(sid("7", "mobile-wechat", 2)) || alive(sid("7", "web-dingtalk", 4)));
        assertTrue(alive(sid("7", "mobile", 3)));
        assertEquals(1, CacheLoginUtils.getList(key).length);

        // An unknown client type returns false and leaves the remaining session alive.
        assertFalse(service.removeSessionByClient(user("7"), "fax"));
        assertTrue(alive(sid("7", "mobile", 3)));
    }

    @Test
    void removeSessionBySessionIdRemovesListedSessions() {
        String key = login("9", "web", "mobile");
        // SessionInfo pairs a session id with its user id, and the message passed in is stored
        // under userDisable.
        assertTrue(service.removeSessionBySessionId(List.of(new SessionInfo(sid("9", "web", 0), "9")), "bye"));
        assertFalse(alive(sid("9", "web", 0)));
        assertFalse(online(sid("9", "web", 0)));
        assertEquals("bye", exitMessage(sid("9", "web", 0), "userDisable"));
        assertTrue(alive(sid("9", "mobile", 1)));
        // Only the listed session leaves the cache list; the mobile record stays and can still be
        // removed by client type afterwards.
        assertEquals(1, CacheLoginUtils.getList(key).length);
        assertTrue(service.removeSessionByClient(user("9"), "mobile"));
        assertFalse(alive(sid("9", "mobile", 1)));
    }
}
