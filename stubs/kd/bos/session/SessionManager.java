// Stand-in for the host platform's session manager: edits an attribute of, or removes, a session
// in the session store that SessionDAO reads.
package kd.bos.session;

public class SessionManager {
    public static void editSessionValue(String globalSessionId, String key, String value) {
        SessionDAOFactory.getSessionDAO(globalSessionId).setAttribute(key, value);
    }

    public static void removeSession(String globalSessionId) {
        if (globalSessionId != null) {
            SessionDAO.SESSIONS.remove(globalSessionId);
        }
    }
}
