/*
 * Online-user records are bos_onlineuser rows, one per session; logout deletes the rows of the
 * given session id.
 */
package kd.bos.login.service.impl;

import kd.bos.login.service.OnlineUserService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class OnlineUserServiceImpl implements OnlineUserService {

    private static final String ONLINE_USER = "bos_onlineuser";

    @Override
    public void logout(String sessionId) {
        DeleteServiceHelper.delete(ONLINE_USER, new QFilter("sessionid", "=", sessionId).toArray());
    }
}
