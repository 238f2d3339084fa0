// Stand-in for the host platform's session-store factory: the store view of one global session id.
package kd.bos.session;

public class SessionDAOFactory {
    public static SessionDAO getSessionDAO(String globalSessionId) {
        return new SessionDAO(globalSessionId);
    }
}
