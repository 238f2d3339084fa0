// Stand-in for the host platform's session description: a global session id and its user id.
package kd.bos.session;

public class SessionInfo {
    private final String gloableSessionId;
    private final String userId;

    public SessionInfo(String gloableSessionId, String userId) {
        this.gloableSessionId = gloableSessionId;
        this.userId = userId;
    }

    public String getGloableSessionId() {
        return gloableSessionId;
    }

    public String getUserId() {
        return userId;
    }
}
