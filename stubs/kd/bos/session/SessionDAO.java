// Stand-in for the host platform's session store: the attributes of each session, by global session id.
// SessionManager edits and removes the same sessions this class reads.
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAO {
    static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();

    private final String sessionId;

    SessionDAO(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAttribute(String name) {
        Map<String, String> attributes = sessionId == null ? null : SESSIONS.get(sessionId);
        return attributes == null ? null : attributes.get(name);
    }

    /** Seeds a session attribute (the host sets them at login); creates the session when new. */
    public void setAttribute(String name, String value) {
        SESSIONS.computeIfAbsent(sessionId, id -> new ConcurrentHashMap<>()).put(name, value);
    }
}
