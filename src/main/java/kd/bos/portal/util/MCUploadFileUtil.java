/*
 * Uploads a web front-end static file to a management-center server as a multipart form post.
 * setWebClientFiles first checks the DTO and the mc.server.url system property. It then obtains an
 * access token and passes it to uploadStaticFile, which sends the file, its metadata and the token
 * in headers. The token comes from a tenant-specific app-id and secret login, cached in a
 * distributed cache, when those system properties are set, and from the upgrade-login endpoint
 * otherwise. Optional custom parameters supply the upload timeouts. Failures surface as
 * KDException, except through the MCUploadFileInfo overload, which logs them and returns false.
 */
package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.RequestContextInfo;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.dto.MCUploadFileDto;
import kd.bos.portal.model.MCUploadFileInfo;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 管控中心上传web前端文件工具类
 */
public class MCUploadFileUtil {

    private static Log log = LogFactory.getLog(MCUploadFileUtil.class);

    /**
     * Distributed cache shared across nodes that holds access tokens keyed per tenant and app id.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("LOGIN_MC_DATA",
                    new DistributeCacheHAPolicy(true, true));

    /**
     * Suffixes of system property names; the full name is the tenant id, an underscore, then this
     * suffix.
     */
    private static final String MC_AUTH_LOGIN_APPID = "mc_auth_login_appId";
    private static final String MC_AUTH_LOGIN_APPVAL =  "mc_auth_login_appVal";
    /**
     * 上传静态文件到管控中心,
     *
     * @param mcUploadFileDto
     * @return true/false
     * @throws Exception
     */
    public static boolean setWebClientFiles(MCUploadFileDto mcUploadFileDto) throws Exception {
        // A null DTO is rejected before any network call is made.
        if (mcUploadFileDto == null) {
            throw new KDException(new ErrorCode("fail", "setWebClientFiles fail, mcUploadFileDto is null"));
        }
        // The server URL comes from a JVM system property rather than stored configuration; only a
        // missing property is rejected, an empty value passes.
        String mcserver = System.getProperty("mc.server.url");
        if (mcserver == null) {
            throw new KDException(LoginErrorCode.loginConfigMissingKey, new Object[]{"mc.server.url"});
        }
        //获取授权码
        String token = getMcAccessToken(mcserver);
        // uploadStaticFile returns true or throws, so this overload never actually returns false.
        return uploadStaticFile(mcserver, token, mcUploadFileDto);
    }

    /**
     * 上传静态文件到管控中心,
     *
     * @param mcUploadFileInfo
     * @return true/false
     */
    public static boolean setWebClientFiles(MCUploadFileInfo mcUploadFileInfo) {
        boolean result = false;
        try {
            // Wraps the info into a DTO and delegates; any exception, including a rejected upload,
            // is logged and turned into false, so this overload never throws.
            result = setWebClientFiles(new MCUploadFileDto(mcUploadFileInfo));
        } catch (Exception e) {
            log.error("api setWebClientFiles error", e);
        }
        return result;
    }

    private static String getMcAccessToken(String mcServer) throws Exception {
        // Without a request context the tenant id stays empty, so the property names looked up
        // start with a bare underscore.
        String tenantId = "";
        if (RequestContextInfo.get() != null) {
            tenantId = RequestContextInfo.get().getTenantId();
        }

        //获取系统级参数配置
        String appId = System.getProperty(tenantId + "_" + MC_AUTH_LOGIN_APPID);
        String appSecret = System.getProperty(tenantId + "_" + MC_AUTH_LOGIN_APPVAL);
        //如果未配置，则使用原认证逻辑
        if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(appSecret)) {
            // If either the app id or the secret is missing, the upgrade-login token is used
            // instead, and that token is not cached.
            return getAccessToken(mcServer);
        }
        //从缓存中获取
        StringBuilder cacheStr = new StringBuilder(MC_AUTH_LOGIN_APPID).append(tenantId).append(appId);
        // The cache key is the property suffix followed by tenant id and app id; for example
        // tenant t1 and app a9 give mc_auth_login_appIdt1a9, so each tenant and app pair caches
        // its own token.
        String token = cache.get(cacheStr.toString());
        // A cache hit returns immediately without any network call; only a miss posts a new login.
        if (kd.bos.util.StringUtils.isEmpty(token)) {
            Map<String, String> headerParam = new HashMap<>(8);
            Map<String, Object> body = new HashMap<>(8);
            body.put("user", "cosmic");
            body.put("usertype", "UserName");
            body.put("appId", appId);
            //判断appsecrurt是否加密，加密则解密
            if (Encrypters.isEncrypted(appSecret)) {
                appSecret = Encrypters.decode(appSecret);
            }

            body.put("appSecuret", appSecret);
            // Explicit timeouts of 5000 and 6000 are passed to this login call, unlike the
            // upgrade-login call, which passes none.
            String resp = HttpClientUtils.postAppJson(mcServer + "/api/login.do", headerParam, body, 5000, 6000);
            // On an empty response nothing is cached and the empty value read from the cache is
            // returned, so the upload proceeds without a usable token.
            if (kd.bos.util.StringUtils.isNotEmpty(resp)) {
                Map<String, Object> result = JSONUtils.cast(resp, HashMap.class, true);
                // A response without a data object is treated as a login failure, and the raw
                // response text goes into the exception.
                if (result.get("data") == null) {
                    log.info(resp);
                    throw new KDException(LoginErrorCode.loginBizException, new Object[]{resp});
                }
                Map<String, Object> tokenData = (Map<String, Object>) result.get("data");
                token = tokenData.get("access_token").toString();
                //存储一小时
                cache.put(cacheStr.toString(), token, 3600);
            }
        }
        return token;
    }

    private static String getAccessToken(String mcServer) {
        // The upgrade login always sends tenant 0 and an empty account id, whatever tenant the
        // current request belongs to.
        String mcApi = "/api/upgradeLogin.do";
        Map<String, Object> body = new HashMap(2);
        body.put("tenantId", "0");
        body.put("accountId", "");
        String token = "";
        String response = "";
        String url = mcServer + mcApi;
        try {
            log.info(String.format("getAccessToken url:%s, body:%s", url, body.toString()));
            response = HttpClientUtils.postAppJson(url, null, body);
            // A null response leaves the token empty and returns it without raising an error.
            if (response != null) {
                Map<String, Object> map = SerializationUtils.fromJsonString(response, Map.class);
                Map<String, Object> data = (Map<String, Object>) map.get("data");
                token = data.get("access_token").toString();
            }
        } catch (Exception e) {
            log.error("MCUploadFileUtil#getAccessToken error:" + response, e);
            // Any failure while posting or parsing, such as a missing data object or access_token,
            // is logged with the raw response and rethrown as a generic KDException.
            throw new KDException(new ErrorCode("fail", "getAccessToken fail"));
        }
        return token;
    }

    private static boolean uploadStaticFile(String mcServer, String accessToken, MCUploadFileDto mcUploadFileDto) {
        String mcApi = "/kapi/v2/mc/webClient/uploadFile";
        String fileName = mcUploadFileDto.getName();
        List<HttpClientUtils.FormDataEntity> formDatas = new ArrayList<>(10);
        // The stream is the only binary part; the file name is sent both as the part's file name
        // and as the separate name field below.
        formDatas.add(new HttpClientUtils.FormDataEntity("file", mcUploadFileDto.getInputStream(), fileName));
        formDatas.add(new HttpClientUtils.FormDataEntity("isv", mcUploadFileDto.getIsv()));
        formDatas.add(new HttpClientUtils.FormDataEntity("tenantid", mcUploadFileDto.getTenantId()));
        formDatas.add(new HttpClientUtils.FormDataEntity("dcId", mcUploadFileDto.getDcid()));
        formDatas.add(new HttpClientUtils.FormDataEntity("keys", mcUploadFileDto.getKeys()));
        formDatas.add(new HttpClientUtils.FormDataEntity("destPath", mcUploadFileDto.getDestPath()));
        formDatas.add(new HttpClientUtils.FormDataEntity("name", fileName));
        formDatas.add(new HttpClientUtils.FormDataEntity("servertype", mcUploadFileDto.getServerType()));
        formDatas.add(new HttpClientUtils.FormDataEntity("fileserverpath", mcUploadFileDto.getFileServerPath()));
        // The flag is sent as the text true or false.
        formDatas.add(new HttpClientUtils.FormDataEntity("needupdate", mcUploadFileDto.isNeedUpdate() + ""));

        String url = mcServer + mcApi;
        log.info(String.format("uploadStaticFile url:%s, formData:%s", url, mcUploadFileDto.toString()));

        //若未配置，不传超时时间参数
        Integer connTimeout = getCustomParam("mcupload_connectionTimeout");
        Integer readTimeout = getCustomParam("mcupload_readTimeout");
        String response;
        // Both timeouts must be configured; if either is missing or not a number, the overload
        // without timeout arguments is used.
        if (connTimeout == null || readTimeout == null) {
            response = HttpClientUtils.postFormData(mcServer + mcApi, getHeader(accessToken), formDatas);
        } else {
            response = HttpClientUtils.postFormData(mcServer + mcApi, getHeader(accessToken), formDatas, connTimeout,
                    readTimeout);
        }
        log.info("uploadStaticFile response:" + response);

        // A blank response counts as a failed upload rather than a success.
        if (StringUtils.isBlank(response)) {
            throw new KDException(new ErrorCode("fail", "upload fail, response is empty"));
        }

        Map<String, Object> map = SerializationUtils.fromJsonString(response, Map.class);
        Object status = map.get("status");
        // Success requires a status whose text parses as true in any letter case; for example
        // "TRUE" passes, while 1 or a missing status fails.
        if (status != null && Boolean.parseBoolean(status.toString())) {
            return true;
        }
        String message = "upload fail, status is false";
        // The server's message, when present, replaces the default failure text in the thrown
        // exception.
        Object messageObj = map.get("message");
        if (messageObj != null) {
            message = messageObj.toString();
        }
        throw new KDException(new ErrorCode("fail", message));
    }

    /**
     * Reads one custom system parameter from the parameter cache and parses it as an int. A
     * missing value, or text such as 5s that does not parse, yields null; the parse error is
     * logged at info level.
     */
    private static Integer getCustomParam(String key) {
        try {
            CustomParam customParam = new CustomParam();
            customParam.getSearchKeySet().add(key);
            Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
            if (map == null || map.get(key) == null) {
                return null;
            }
            return Integer.parseInt(map.get(key));
        } catch (Exception e) {
            log.info("getCustomParam error", e);
            return null;
        }
    }

    /**
     * Every upload request carries the access token and an api flag set to true.
     */
    private static Map<String, String> getHeader(String accessToken) {
        Map<String, String> header = new HashMap<>(2);
        header.put("accessToken", accessToken);
        header.put("api", "true");
        return header;
    }
}
