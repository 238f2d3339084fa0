/*
 * Forces users offline by removing their sessions. Login-cache keys are built per user from the
 * request's tenant and account; each cached login record is a JSON map whose sessionId drives
 * three steps: the session is removed, an exit message is cached under the cluster-prefixed
 * session id, and the online-user service logs it out. Removal can target all sessions of given
 * users, only sessions of one client type, or an explicit list of sessions. Client names come from
 * the CLIENT_TYPE and THIRD_APP_TYPE maps, combined as clientType-appType. Public methods return
 * true unless a caught exception stopped them.
 */
package kd.bos.login.service.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.service.OnlineUserService;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.dto.SessionUserInfo;
import kd.bos.login.util.SessionComUtil;
import kd.bos.login.util.cache.CacheLoginUtils;
import kd.bos.login.utils.DateUtils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class SessionComServiceImpl implements SessionComService {

    private static final String THIRD_APP = "THIRD_APP";
    private static final String CLIENT_TYPE = "CLIENT_TYPE";
    private static final String THIRD_APP_TYPE ="THIRD_APP_TYPE";
    private static final String BOS_SVC_COMMON = "bos-svc-common";
    /**
     * Shared by every removal path to record each forced logout.
     */
    private OnlineUserService onlineUserService = new OnlineUserServiceImpl();
    private static Log logger = LogFactory.getLog(SessionComServiceImpl.class);
    @Override
    public boolean removeSessionByUserId(List<String> userIds) {
        boolean flag = false;//返回值
        try {
            List<String> keys = getCacheKeyByUser(userIds);//获取用户缓存key
            List<String> list = getCacheList(keys);//通过key获取用户登陆缓存
            //移除所有相关缓存数据
            for (String userInfo : list) {
                Map<String,String> cast = (Map<String, String>) JSONUtils.cast(userInfo, Map.class);
                String sessionId = cast.get("sessionId");
                SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
                // The exit message is localized in the session's own stored language, falling back
                // to the default language when none is stored; the attribute is read before the
                // session is removed below.
                Lang lang = StringUtils.isEmpty(sessionDAO.getAttribute("language")) ? Lang.defaultLang() : Lang.valueOf(sessionDAO.getAttribute("language")) ;
                String loadI18nString = ResManager.loadKDString(lang, "您的账户已于%s被管理员禁用，被迫下线。如需帮助，请联系您的系统管理员。", "SessionComService_1", BOS_SVC_COMMON);
                if (sessionId != null) {
                    SessionManager.removeSession(sessionId);
                    // The %s placeholder is filled with the current date-time from DateUtils; 60 *
                    // 100 is 6000, the same timeout removeSession passes as a literal.
                    setLoginExitMessage(sessionId, String.format(loadI18nString, DateUtils.getDateTime()), false, 60 * 100);
                    onlineUserService.logout(sessionId);
                }
            }
            //清除缓存key和value
            removeList(keys);
            flag = true;
        } catch (IOException e){
            logger.error(e);
        }
        return flag;
    }

    private void removeList(List<String> keys){
        for (String key : keys) {
            CacheLoginUtils.removeList(key);
        }
    }

    /**
     * Collects the cached login records of all keys into one list; a key with a null or empty list
     * adds nothing, so a user without cached logins yields no sessions.
     */
    private List<String> getCacheList(List<String> keys){
        List<String> values = new ArrayList<>(512);
        for (String key : keys) {
            String[] list = CacheLoginUtils.getList(key);
            if (null!= list && list.length>0)
                values.addAll(Arrays.asList(list));
        }
        return values;
    }

    @Override
    public boolean removeSessionByUserId(List<String> userIds, String msg, boolean showModifyPwd) {
        boolean flag = false;//返回值
        try {
            List<String> keys = getCacheKeyByUser(userIds);//获取用户缓存key
            List<String> list = getCacheList(keys);//通过key获取用户登陆缓存
            //移除所有相关缓存数据
            for (String userInfo : list) {
                Map<String,String> cast = (Map<String, String>) JSONUtils.cast(userInfo, Map.class);
                String sessionId = cast.get("sessionId");
                if (sessionId != null) {
                    SessionManager.removeSession(sessionId);
                    setLoginExitMessage(sessionId, msg, showModifyPwd, 60 * 100);
                    onlineUserService.logout(sessionId);
                }
            }
            //清除缓存key和value
            removeList(keys);
            flag = true;
        } catch (IOException e){
            logger.error(e);
        }
        return flag;
    }


    /**
     * Builds one SessionUserInfo per user id, all sharing the current request's tenant and
     * account, and lets SessionComUtil turn them into login-cache keys; a RequestContext must be
     * present.
     */
    private List<String> getCacheKeyByUser(List<String> userIds){
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        List<SessionUserInfo> userInfos = userIds.stream().map(userId -> {
            SessionUserInfo sessionInfo = new SessionUserInfo();
            sessionInfo.setTenantId(tenantId);
            sessionInfo.setAccountId(accountId);
            sessionInfo.setUserId(userId);
            return sessionInfo;
        }).collect(Collectors.toList());
        return SessionComUtil.getCacheKey(userInfos);
    }

    @Override
    public boolean removeSessionByClient(SessionUserInfo sessionInfo, String client) {
        boolean flag = false;
        try {
            Set<String> clients = SessionComUtil.getClients(CLIENT_TYPE).keySet();
            if(client.equals(THIRD_APP)){
                logger.info(clients.toString());
                // Passing false leaves the bare client types out, so only the combined names are
                // targeted.
                List<String> thirdAppType = getThirdAppType(clients, false);
                for (String type : thirdAppType) {//拼接thirdAPP-thirdAPPtype
                    removeSession(sessionInfo,type);
                }
                flag=true;
            }else if(checkClient(client)) {
                removeSession(sessionInfo,client);
                flag=true;
            }
        }catch (Exception e){
            logger.error(e);
        }
        return flag;
    }

    private boolean checkClient(String client){
        return getAllClients().contains(client);
    }

    /**
     * Within one user's login-cache list, only records whose clientType equals client are removed,
     * and each matched record is also deleted from the list by its index. Unlike the user-id
     * removal, the message is loaded without a session language.
     */
    private void removeSession(SessionUserInfo sessionInfo, String client) throws IOException {
        String notifyMessage = String.format(ResManager.loadKDString("您的账户已于%s被管理员禁用，被迫下线。如需帮助，请联系您的系统管理员。", "SessionComService_1", BOS_SVC_COMMON),DateUtils.getDateTime());
        String cacheKey = SessionComUtil.getCacheKey(sessionInfo);
        String[] list = CacheLoginUtils.getList(cacheKey);
        for (int i = list.length - 1; i >= 0; i--) {
            String userInfo = list[i];
            Map<String, String> cast = (Map<String, String>) JSONUtils.cast(userInfo, Map.class);
            String sessionId = cast.get("sessionId");
            if (sessionId != null && client.equals(cast.get("clientType"))) {
                SessionManager.removeSession(sessionId);
                setLoginExitMessage(sessionId, notifyMessage, false, 6000);
                onlineUserService.logout(sessionId);
                CacheLoginUtils.removeListObject(cacheKey, i);
            }
        }
    }

    /**
     * Every accepted client name: each combined clientType-appType name plus each bare client
     * type.
     */
    private List<String> getAllClients(){
        Set<String> clientType = SessionComUtil.getClients(CLIENT_TYPE).keySet();
        return getThirdAppType(clientType, true);
    }

    /**
     * Cross product of client types and third-app types joined by a hyphen, with the bare client
     * types appended when contains is true; 2 client types and 3 app types give 6 entries, or 8
     * with contains.
     */
    private List<String> getThirdAppType(Set<String> clientType, boolean contains){
        Set<String> thirdAppType = SessionComUtil.getClients(THIRD_APP_TYPE).keySet();
        List<String> returnValue=new ArrayList<>(24);
        for (String clientName : clientType) {
            for (String appType : thirdAppType) {//拼接thirdAPP-thirdAPPtype
                returnValue.add(clientName+"-"+appType);
            }
        }
        if(contains)
            returnValue.addAll(clientType);
        return  returnValue;
    }

    /**
     * showModifyPwd only selects which of two attribute types CacheLoginData stores the message
     * under; the key and timeout are the same either way.
     */
    private void setLoginExitMessage(String sessionId, String msg, boolean showModifyPwd, int timeOut) {
        if (showModifyPwd) {
            CacheLoginData.setAttribute("", getExistsCacheKey(sessionId), msg, timeOut);
        } else {
            CacheLoginData.setAttribute("userDisable", getExistsCacheKey(sessionId), msg, timeOut);
        }
    }

    /**
     * Prefixes the id with the cluster name, so cluster c1 and id s9 give c1_s9; a null id yields
     * null.
     */
    private String getExistsCacheKey(String keyId) {
        String cacheKey = null;
        if (keyId != null) {
            cacheKey = Instance.getClusterName() + "_" + keyId;
        }
        return cacheKey;
    }

    @Override
    public boolean removeSessionBySessionId(List<SessionInfo> sessionInfoList, String msg) {
        boolean flag = false;//返回值
        try {
            List<String> userIds = new ArrayList<>(8);
            List<String> sessionIds = new ArrayList<>(8);
            for (SessionInfo sessionInfo : sessionInfoList) {
                String sessionId = sessionInfo.getGloableSessionId();
                if (StringUtils.isNotEmpty(sessionId)) {
                    SessionManager.removeSession(sessionId);
                    setLoginExitMessage(sessionId, msg, false, 60 * 100);
                    onlineUserService.logout(sessionId);
                    sessionIds.add(sessionId);
                }
                if (StringUtils.isNotEmpty(sessionInfo.getUserId())) {
                    userIds.add(sessionInfo.getUserId());
                }
            }
            List<String> keys = getCacheKeyByUser(userIds);
            // Only the removed sessions' records leave each user's list; the user's other logins
            // stay.
            for (String key : keys) {
                String[] list = CacheLoginUtils.getList(key);
                for (int i = list.length - 1; i >= 0; i--) {
                    Map<String, String> cast = (Map<String, String>) JSONUtils.cast(list[i], Map.class);
                    if (sessionIds.contains(cast.get("sessionId"))) {
                        CacheLoginUtils.removeListObject(key, i);
                    }
                }
            }
            flag = true;
        } catch (Exception e) {
            logger.error(e);
        }
        return flag;
    }

}
