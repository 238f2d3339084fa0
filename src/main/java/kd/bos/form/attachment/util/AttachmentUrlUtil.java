/*
 * Builds attachment download links whose use is limited in count and time. A file URL is reduced
 * to its path parameter, or kept whole for a temp file, and turned into a one-time link. For a
 * normal file that link is a customAttachId URL; for a temp file it is the same URL, with
 * permission records written to the shared distributed cache under the file id. The link is then
 * wrapped by the login service as a secure guest URL with its own use count and expiry. It also
 * encrypts a path bound to an entity number into URL-safe Base64 and decrypts it back, and both
 * return their input when they fail.
 */
package kd.bos.form.attachment.util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypter;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.util.EncryptProperties;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.ILoginUserService;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 附件链接工具类
 */
public class AttachmentUrlUtil {

    private static final Log log = LogFactory.getLog(AttachmentUrlUtil.class);

    /**
     * Prefix of the cache key that holds a temp file's permission parameters;
     * genTempCustomAttachUrl appends the file id and then "disposable".
     */
    private static final String IS_LOSE_EFFICACY = "is_Lose_Efficacy";
    /**
     * Resource module name passed to ResManager when loading the localized error texts thrown
     * below.
     */
    private static final String BOS_SVC_COMMON = "bos-svc-common";
    /**
     * Created once at class load with an empty region name and read or written only by
     * genTempCustomAttachUrl.
     */
    private static DistributeSessionlessCache redisCache;

    static {
        redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
                new DistributeCacheHAPolicy(true, true));
    }

    /**
     * 安全访客
     *
     * @param url          动态URL
     * @param paramKey     参数名称，生成URL时使用，获取到URL后用作比较参数名称
     * @param allowUseTimes 允许使用次数，参考安全访客
     * @param expireTime    过期时间，参考安全访客
     * @return
     */
    public static String appendSecureGuestParam(String url, String paramKey, int allowUseTimes, int expireTime) {
        // Any blank input, or a non-positive use count or expiry, returns the URL unchanged, so
        // callers cannot tell from the result whether a guest URL was built.
        if (StringUtils.isBlank(url)) {
            return url;
        }
        if (StringUtils.isBlank(paramKey)) {
            return url;
        }
        if (allowUseTimes <= 0) {
            return url;
        }

        if (expireTime <= 0) {
            return url;
        }

        BuildSecureUrlParam secureUrlParam = new BuildSecureUrlParam();
        // Stripping is done before parsing, so both the value looked up and the URL handed to the
        // login service are free of any earlier kdedcba pair.
        url = clearKdedcbaParam(url);
        secureUrlParam.setParamName(paramKey);

        // compatibleOnlyPath is true here, so a URL with no "?" maps wholly to "path". If paramKey
        // is absent the value is null, decode throws, the catch only logs, and null is set as the
        // parameter value.
        String paramValue = parseUrl(url, true).get(paramKey);
        try {
            // Parsed values are still percent-encoded, so they are decoded before being set; on
            // failure the raw value is kept.
            paramValue = URLDecoder.decode(paramValue, "utf-8");
        } catch (Exception e) {
            log.error("链接解码失败：" + url, e);
        }
        secureUrlParam.setParamValue(paramValue);
        secureUrlParam.setUrl(url);
        secureUrlParam.setAllowUseTimes(allowUseTimes);
        secureUrlParam.setExpireTime(expireTime);
        ILoginUserService loginUserService = ServiceFactory.getService(ILoginUserService.class);
        return loginUserService.buildSecureGuestUrl(secureUrlParam);
    }

    /**
     * 安全访客追加
     *
     * @param url 附件URL
     * @return
     */
    public static String appendFileUrlSecureGuestParam(String url) {
        // Temp-file links carry their identity in "id" and others in "path"; guests get 100 uses
        // with expireTime 1800 (30*60).
        boolean isTemp = (url.contains("tempfile/download.do?configKey"));
        String paramKey = isTemp ? "id" : "path";
        return appendSecureGuestParam(url, paramKey, 100, 30 * 60);
    }

    /**
     * Strict form: a URL without "?" makes parseStr[1] throw ArrayIndexOutOfBoundsException.
     */
    @SdkInternal
    public static Map<String, String> parseUrl(String url) {
        return parseUrl(url, false);
    }

    @SdkInternal
    public static Map<String, String> parseUrl(String url, boolean compatibleOnlyPath) {
        // Only the text between the first "?" and any second "?" is read as the query.
        String[] parseStr = url.split("\\?");
        // 兼容纯路径
        if (compatibleOnlyPath && parseStr.length == 1) {
            Map<String, String> pathMap = new HashMap<String, String>();
            pathMap.put("path", url);
            return pathMap;
        }
        // Each pair is split on every "=" and only the first two pieces are kept. A pair with no
        // value, such as "a=" or "a", throws ArrayIndexOutOfBoundsException, and a later duplicate
        // key overwrites an earlier one. Example: "x?path=p&id=7" gives {path=p, id=7}.
        String[] pairs = parseStr[1].split("&");
        Map<String, String> params = new HashMap<String, String>(pairs.length);
        for (String pair : pairs) {
            String[] p = pair.split("=");
            params.put(p[0], p[1]);
        }
        return params;
    }

    /**
     * 去除链接中的唯一凭证参数
     *
     * @param url
     * @return
     */
    private static String clearKdedcbaParam(String url) {
        // 定义正则表达式
        Pattern pattern = Pattern.compile("(&kdedcba=[^&]*)");
        // Only pairs preceded by "&" are removed, so a kdedcba that directly follows "?" stays.
        // Example: "x?path=a&kdedcba=1&b=2" becomes "x?path=a&b=2".
        Matcher matcher = pattern.matcher(url);
        return matcher.replaceAll("");
    }

    /**
     * 去除链接中的其他参数
     *
     * @param url
     * @return
     */
    public static String clearUrlParam(String url, String paramKey) {
        // 定义正则表达式
        Pattern pattern = Pattern.compile("(&" + paramKey + "=[^&]*)");
        // paramKey is placed into the pattern as regex text, and the same "&"-only rule as
        // clearKdedcbaParam applies.
        Matcher matcher = pattern.matcher(url);
        return matcher.replaceAll("");
    }

    /**
     * 安全链接
     *
     * @param url
     * @param entityNumber
     * @param billPkId
     * @return
     *
     */
    public static String generateDisposableUrl(String url, String entityNumber, Object billPkId) {
        // A blank URL yields the empty string, not null.
        if (StringUtils.isBlank(url)) {
            return "";
        }
        DisposableUrlParam disposableUrlParam = new DisposableUrlParam();
        boolean isTemp = false;

        // 临时文件直接使用原链接，普通文件取path参数
        if (url.contains("tempfile/download.do?configKey")) {
            // The temp-file URL goes on whole as the path. For other URLs the strict parseUrl
            // needs a "?"; if the URL has no "path" parameter, url becomes null and
            // genCustomAttachUrl throws.
            isTemp = true;
        } else {
            Map<String, String> params = parseUrl(url);
            url = params.get("path");
        }
        disposableUrlParam.setPath(url);
        disposableUrlParam.setEntityNum(entityNumber);
        disposableUrlParam.setPkId(billPkId);
        disposableUrlParam.setPermItem("2NJ5XVVCMBCL");
        // The one-time link allows 3 uses and is disabled at the current time in milliseconds plus
        // 180000 (3 minutes).
        disposableUrlParam.setCount(3);
        // 3分钟过期
        disposableUrlParam.setDisableTime(new Date().getTime() + TimeUnit.MINUTES.toMillis(3));

        url = genCustomAttachUrl(disposableUrlParam);
        // The key follows the same isTemp split because genCustomAttachUrl returns either the temp
        // URL carrying "id" or a download.do?customAttachId= URL. The guest wrapper then allows 3
        // uses with expireTime 600 (10*60).
        String paramKey = isTemp ? "id" : "customAttachId";
        return appendSecureGuestParam(url, paramKey, 3, 10 * 60);
    }


    /**
     * 生成一次性URL下载链接
     *
     * @param disposableUrlParam 一次性URL参数
     * @return 下载链接
     * @see DisposableUrlParam
     */
    @SdkInternal
    public static String genCustomAttachUrl(kd.bos.mservice.attachment.DisposableUrlParam disposableUrlParam) {
        // Only path, entityNum and pkId are checked for blankness; count and disable time pass
        // through unchecked.
        String path = disposableUrlParam.getPath();
        String entityNum = disposableUrlParam.getEntityNum();
        Object pkId = disposableUrlParam.getPkId();
        String permItem = disposableUrlParam.getPermItem();

        log.info("kd.bos.servicehelper.AttachmentServiceHelper.genCustomAttachUrl --- params --- path = " + path
                + "，entityNum = " + entityNum + "，pkId = " + pkId + "，permItem = " + permItem);

        if (StringUtils.isBlank(path) || StringUtils.isBlank(entityNum) || StringUtils.isBlank(pkId)) {
            throw new KDException(new ErrorCode("params can not be null!",
                    ResManager.loadKDString("缺少一次性链接参数！", "AttachmentUrlUtil_0", BOS_SVC_COMMON, new Object[0])));
        }
        // Temp files skip the file-service lookup; their permission data goes to the cache, and
        // the marker parameter is appended to the returned URL.
        if (path.contains("tempfile/download.do?configKey")) {
            return genTempCustomAttachUrl(disposableUrlParam) + "&disposable=disposable";
        }

        // The caller's parameter object is changed in place to the real path before the id is
        // generated, so the caller sees the resolved path afterwards.
        disposableUrlParam.setPath(FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path));
        String customAttachId = PermissionParam.genCustomAttacId(disposableUrlParam);
        return UrlService.getDomainContextUrl() + "/attachment/download.do?customAttachId=" + customAttachId;
    }

    /**
     * 生成一次性URL下载链接
     *
     * @param disposableUrlParam 一次性URL参数
     * @return 下载链接
     * @see DisposableUrlParam
     */
    @Deprecated
    @SdkInternal
    public static String genCustomAttachUrl(DisposableUrlParam disposableUrlParam) {
        // Delegates through a cast, so an argument that is not an instance of the mservice type
        // would throw ClassCastException.
        return genCustomAttachUrl((kd.bos.mservice.attachment.DisposableUrlParam) disposableUrlParam);
    }

    private static String genTempCustomAttachUrl(kd.bos.mservice.attachment.DisposableUrlParam disposableUrlParam) {
        String path = disposableUrlParam.getPath();
        // java.net.URL needs an absolute URL with a known protocol; anything else ends in the
        // KDException thrown by parseURLParams.
        Map<String, String> paramMap = parseURLParams(path);
        if (!paramMap.containsKey("id")) {
            throw new KDException(new ErrorCode("error path!", ResManager.loadKDString("临时文件路径格式错误，缺少id参数！", "AttachmentUrlUtil_1", BOS_SVC_COMMON, new Object[0])));
        }
        String tempFileId = paramMap.get("id");

        Map<String, Object> permissionParam = PermissionParam.createPermissionParam(disposableUrlParam);
        // Two entries are written, each with timeout 7200 (60*60*2): the permission map, and the
        // entity, pk and permission-item map. Example: id 42 gives the keys
        // "is_Lose_Efficacy42disposable" and "TempFileCheckId:42".
        redisCache.put(IS_LOSE_EFFICACY + tempFileId + "disposable", SerializationUtils.toJsonString(permissionParam),
                60 * 60 * 2);

        final Map<String, Object> refEntityMap = new HashMap<String, Object>(2);
        refEntityMap.put("entityNum", disposableUrlParam.getEntityNum());
        refEntityMap.put("billPkId", disposableUrlParam.getPkId());
        refEntityMap.put("permissionItemId", disposableUrlParam.getPermItem());
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntityMap), 60 * 60 * 2);

        // The path is returned unchanged, so for temp files the one-time limits rest entirely on
        // the cache entries written above.
        return disposableUrlParam.getPath();
    }

    private static Map<String, String> parseURLParams(String urlString) {
        URL url;
        Map<String, String> params = new HashMap<>();
        try {
            url = new URL(urlString);
            String query = url.getQuery();
            if (query != null) {
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    // Splitting at the first "=" lets values contain "=", and values are not
                    // URL-decoded. A pair with no "=" gives idx -1, and the substring throws,
                    // which the catch turns into a KDException.
                    int idx = pair.indexOf("=");
                    String key = pair.substring(0, idx);
                    String value = pair.substring(idx + 1);
                    params.put(key, value);
                }
            }
            return params;
        } catch (Exception e) {
            log.error("kd.bos.servicehelper.AttachmentServiceHelper.parseURLParams", e);
            throw new KDException(new ErrorCode("parse error!", ResManager.loadKDString("url格式有误，请检查url格式是否符合规范！", "AttachmentUrlUtil_2", BOS_SVC_COMMON, new Object[0])));
        }
    }

    /**
     * 绑定业务参数
     *
     * @param path
     * @return
     */
    public static String bindEntityNumber(String path,String entityNumber) {
        // 是否关闭图片加密
        Map<String, String> parameterFromCache =  SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam(Collections.singleton("SVC_CLOSE_ENCRYPT_PICTURE")));
        // A missing entry defaults to "false", so encryption is applied unless the switch is
        // explicitly true.
        String closeEncrypt = parameterFromCache.getOrDefault("SVC_CLOSE_ENCRYPT_PICTURE", "false");
        if(Boolean.parseBoolean(closeEncrypt)){
            return path;
        }
        // Full URLs, blank paths and calls without an entity number pass through unchanged.
        if (StringUtils.isNotBlank(path) && !path.startsWith("http") && StringUtils.isNotBlank(entityNumber)) {
            String bindPath = "";
            try {
                // The path is URL-encoded before joining so that an "&" inside it cannot be
                // mistaken for the separator. Example: "a/b c.png" with "bd_x" becomes
                // "a%2Fb+c.png&bd_x" before encryption.
                bindPath = URLEncoder.encode(path, "UTF-8") + "&" + entityNumber;
            } catch (UnsupportedEncodingException e) {
                log.error(e);
                return path;
            }
            String encryptPath = encryptPath(bindPath);
            // encryptPath returns its input on failure, so equality means encryption did not
            // happen, and the plain path is returned rather than the encoded, joined form.
            if (StringUtils.equals(encryptPath, bindPath)) {
                return path;
            }
            return encryptPath;
        }
        return path;
    }

    /**
     * Uses the first configured schema's encrypter when schema ids exist, else the default
     * Encrypters. The ciphertext's bytes (platform charset) become URL-safe Base64 without
     * padding, so the result can sit in a URL. Any exception is logged as a warning and the input
     * is returned.
     */
    public static  String encryptPath(String data) {
        try {
            List<String> schemaIds = EncryptProperties.SCHEMA_BASED_ENCRYPT_SCHEMA_IDS;
            if (CollectionUtils.isEmpty(schemaIds)) {
                String encodeData = Encrypters.encode(data);
                return Base64.getUrlEncoder()
                        .withoutPadding()
                        .encodeToString(encodeData
                                .getBytes());
            }
            Encrypter encrypter = EncrypterFactory.getSchemaBasedEncrypter(schemaIds.get(0));
            String encodeData = encrypter.encode(data);
            return Base64.getUrlEncoder()
                    .withoutPadding()
                    .encodeToString(encodeData
                            .getBytes());
        } catch (Exception e) {
            log.warn(e);
        }
        return data;
    }


    public static String decryptPath(String path) {
        try {
            String encryptedData = path;
            // 去除路径开头的"/"
            if(path.startsWith("/")){
                encryptedData =  path.replaceFirst("/","");
            }
            // Reverses the Base64 step, then always decrypts with Encrypters.decode, whichever
            // branch encryptPath used. On any failure the original path is returned, leading "/"
            // included.
            encryptedData = new String(Base64.getUrlDecoder().decode(encryptedData));
            return Encrypters.decode(encryptedData);
        } catch (Exception e) {
            log.warn(e);
        }
        return path;
    }



}
