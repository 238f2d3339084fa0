/*
 * Attachment helpers shared by forms and web actions. They sign and check HS256 JWTs, build a
 * token for the private WPS Office service, resolve the current user's avatar URL, open the
 * mobile-upload QR code page and decide whether mobile upload is enabled. getWpsJwtToken reads an
 * app id and secret from configuration and feeds them to generateJWTByMapParameters, while
 * jwtVerify checks a token against the same kind of key. Both JWT helpers catch every exception,
 * log it and return an empty string or false instead of throwing.
 */
package kd.bos.attachment.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.EncreptSessionUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 通用工具类
 *
 * @class: AttachmentCommonUtils
 */
public class AttachmentCommonUtils {

    private static final Log log = LogFactory.getLog(AttachmentCommonUtils.class);

    /**
     * Subject and issuer are written into every generated token, but jwtVerify does not check
     * these two values.
     */
    private static final String JWT_SUBJECT = "kdjwt";

    private static final String JWT_ISSUER = "kd";

    private static String BOS_SVC_COMMON = "bos-svc-common";


    /**
     * @param parameters: 传递map 参数集合
     * @return java.lang.String
     * @description 根据传递的参数生成JWT token
     * @method generateJWTByMapParameters
     */
    public static String generateJWTByMapParameters(Map<String, Object> parameters, String jwtKey, long expireTime, boolean useNormalType) {
        // The token stays empty when parameters is null, the key is null or empty, or signing
        // throws, so callers must treat an empty result as failure. expireTime is an absolute
        // epoch-millisecond instant, not a duration.
        String token = "";
        try {
            if (parameters != null && StringUtils.isNotEmpty(jwtKey)) {
                Algorithm algorithm = Algorithm.HMAC256(jwtKey);
                // The normal path stores every value as a string claim, so 42 becomes "42" and a
                // null value becomes the empty string. The other path hands the whole map
                // unchanged to AttachmentJWT's builder.
                if (useNormalType) {
                    JWTCreator.Builder builder = JWT.create().withSubject(JWT_SUBJECT).withIssuer(JWT_ISSUER).withIssuedAt(new Date()).withExpiresAt(new Date(expireTime));
                    for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                        if (parameter == null) {
                            continue;
                        }
                        String paramKey = parameter.getKey();
                        Object paramValue = Optional.ofNullable(parameter.getValue()).orElse("");
                        builder = builder.withClaim(paramKey, paramValue.toString());
                    }
                    token = builder.sign(algorithm);
                } else {
                    AttachmentJWTCreator.Builder builder = AttachmentJWT.create().withSubject(JWT_SUBJECT).withIssuer(JWT_ISSUER).withIssuedAt(new Date()).withExpiresAt(new Date(expireTime)).withClaims(parameters);
                    token = builder.sign(algorithm);
                }
            }
        } catch (Exception e) {
            log.error("generateJWT failed:", e);
        }
        return token;
    }

    /**
     * @param jwtKey: 校验的秘钥
     * @param token:  生成的token
     * @return boolean
     * @description 通过jwt秘钥和token值 校验token有效性
     * @method jwtVerify
     */
    public static boolean jwtVerify(String jwtKey, String token) {
        // Returns true only when the token verifies against an HMAC256 key built from jwtKey. A
        // blank input, a bad signature, an expired token or any other exception yields false after
        // logging.
        try {
            if (kd.bos.dataentity.utils.StringUtils.isBlank(jwtKey)){
                log.error("jwt verify jwtKey is empty");
                return false;
            }
            if (kd.bos.dataentity.utils.StringUtils.isBlank(token)){
                log.error("jwt verify token is empty");
                return false;
            }
            Algorithm algorithm = Algorithm.HMAC256(jwtKey);
            JWTVerifier verifier = JWT.require(algorithm).build();
            verifier.verify(token);
            return true;
        } catch (JWTVerificationException e) {
            log.error("check token failed", e);
            return false;
        } catch (Exception e) {
            log.error("jwtVerify take error:", e);
            return false;
        }
    }

    /**
     * @param isPreview: 是否是预览
     * @return java.lang.String
     * @description 生成WPS Office Jwt token
     * @method getWpsJwtToken
     */
    public static String getWpsJwtToken(boolean isPreview) {
        // The token carries only an appId claim and expires 24 hours (86,400,000 ms) from now. A
        // missing secret makes generateJWTByMapParameters return an empty string.
        Map<String, String> config = ParamUtil.getWpsPrivateParam(isPreview);
        String accessKey = config.get("wpsPrivateAppId");
        String secretKey = config.get("wpsPrivateSecret");
        Long wpsTokenExpireTime = 24 * 60 * 60 * 1000L;

        Map<String, Object> tokenMap = new HashMap<>(4);
        tokenMap.put("appId", accessKey);
        return generateJWTByMapParameters(tokenMap, secretKey, System.currentTimeMillis() + wpsTokenExpireTime, true);
    }


    /**
     * @param isGetFullPath: 是否需要获取全路径
     * @param isAuthorize: 是否需要进行秘钥加密
     * @return java.lang.String
     * @description 获取当前用户头像
     * @method getCurrentUserAvatarPath
     */
    public static String getCurrentUserAvatarPath(boolean isGetFullPath, boolean isAuthorize) {
        // Falls back to the default avatar when the service returns an empty map or a blank path
        // for this user.
        long userId = RequestContext.get().getCurrUserId();
        Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), isGetFullPath);
        String avatarUrl = "/images/pc/emotion/default_person_82_82.png";
        if (MapUtils.isNotEmpty(userAvatarPathMap)) {
            String imgURL = userAvatarPathMap.get(userId);
            avatarUrl = kd.bos.dataentity.utils.StringUtils.isBlank(imgURL) ? "/images/pc/emotion/default_person_82_82.png" : imgURL;
        }
        // A leading slash marks a path relative to this web app, so the client context path is
        // prefixed after dropping one trailing slash. For example, context "ctx/" with avatar
        // "/a.png" gives "ctx/a.png".
        if (avatarUrl.startsWith("/")) {
            String contextPath = RequestContext.get().getClientFullContextPath();
            if (contextPath.endsWith("/")) {
                contextPath = contextPath.substring(0, contextPath.length() - 1);
            }
            return contextPath + avatarUrl;
        } else {
            // Only non-relative avatar paths are encrypted with the session, and only when both
            // full path and authorization were requested. Relative paths, including the default
            // image, are never encrypted.
            if (isGetFullPath && isAuthorize) {
                avatarUrl = EncreptSessionUtils.encryptSession(avatarUrl);
            }
            return avatarUrl;
        }
    }

    /**
     * @param view: 当前视图
     * @return void
     * @description 展示二维码页面
     * @method showQRPage
     */
    public static void showQRPage(IFormView view) {
        // Opens the QR code form as a modal whose parent page is the given view.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_mobile_upload_qr_code");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(view.getPageId());
        view.showForm(showParameter);
    }

    // 公共附件动态按钮默认参数

    /**
     * @param clientViewProxy: 控件视图引用
     * @param controlKey: 控件key
     * @return void
     * @description 默认增加参数
     * @method addAttOuterOprBtn
     */
    public static void addAttOuterOprBtn(IClientViewProxy clientViewProxy, String controlKey) {
        // The button is described as a string map and added to the given control through its
        // addAttOuterOprBtn client method, shown on PC devices only.
        Map<String, String> mobArgs = new HashMap<>();
        mobArgs.put("key", "mobUpload_img");
        mobArgs.put("name", ResManager.loadKDString("手机上传", "AttachmentCommonUtils_0", AttachmentCommonUtils.BOS_SVC_COMMON, new Object[0]));
        mobArgs.put("icon", "kdfont-shouji2");
        mobArgs.put("isDisabledNotShow", "true");
        mobArgs.put("showDevices", "pc");
        clientViewProxy.invokeControlMethod(controlKey, "addAttOuterOprBtn", new Object[] {mobArgs});
    }


    /**
     * 判断是否允许手机上传附件
     */
    public static boolean isAllowMobUpload() {
        // Two switches must both be on. The JVM system property must equal exactly "true", and the
        // cached public parameter mobattachupload must read as true. A missing parameter counts as
        // off.
        String svcAttMobUploadStr = System.getProperty("SVC_ATT_MOB_UPLOAD");
        boolean svcAttMobUpload = false;
        if(kd.bos.dataentity.utils.StringUtils.equals(svcAttMobUploadStr, "true")){
            svcAttMobUpload = true;
        }
        if(!svcAttMobUpload){
            return false;
        }
        Object isAllowMobAttachUpload = SystemParamServiceHelper.loadPublicParameterFromCache("mobattachupload");
        if (isAllowMobAttachUpload == null) {
            return false;
        }
        // Boolean.parseBoolean ignores case, so a stored "TRUE" or a Boolean true enables upload,
        // while any other text disables it.
        return Boolean.parseBoolean(String.valueOf(isAllowMobAttachUpload));
    }
}
