/*
 * Keeps the online-user records; logout drops the record of one session.
 */
package kd.bos.login.service;

public interface OnlineUserService {

    void logout(String sessionId);
}
