/*
 * Forces users offline by removing their sessions: all sessions of users, one client's sessions
 * of a user, or listed sessions.
 */
package kd.bos.login.service;

import java.util.List;

import kd.bos.login.service.dto.SessionUserInfo;
import kd.bos.session.SessionInfo;

public interface SessionComService {

    boolean removeSessionByUserId(List<String> userIds);

    boolean removeSessionByUserId(List<String> userIds, String msg, boolean showModifyPwd);

    boolean removeSessionByClient(SessionUserInfo sessionInfo, String client);

    boolean removeSessionBySessionId(List<SessionInfo> sessionInfoList, String msg);
}
