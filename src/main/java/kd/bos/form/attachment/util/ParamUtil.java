/*
 * Reads the file-server configuration, the public parameter "bos_fileserverconfig", from the cache
 * and turns it into type codes and settings maps for previewing and editing documents with
 * external services. getPreviewType and getEditType fold two choice fields into a short code such
 * as "21" or "22", and getParamByType uses those codes to pick which key to read. The per-service
 * getters choose between a preview key set ending in 1 and an edit key set ending in 2, and
 * decrypt secrets stored with a "$$" prefix through AttachmentUrlUtil.decryptPath. Every call
 * rereads the cache; nothing is kept in fields.
 */
package kd.bos.form.attachment.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;

/**
 * 参数运行时获取工具类
 *
 */
public class ParamUtil {

    /**
     * 获取预览方式
     *
     * @return 预览方式，未配置时为0
     */
    public static String getPreviewType() {
        // Previewbuttongroup "2" with a non-blank previewparsingbuttongroup gives "21" when that
        // is "1" and "22" otherwise. "2" with it blank falls through and returns "2". Any other
        // non-blank value is returned as is, and blank gives "0".
        Map<String, Object> newAttachParam = getNewParam();
        Object preViewType = newAttachParam.get("previewbuttongroup");
        if (StringUtils.isNotBlank(preViewType)) {
            // equals with a String literal matches only a String value; a non-String 2 skips this
            // branch and is returned through toString.
            if ("2".equals(preViewType)) {
                Object wpsPreViewType = newAttachParam.get("previewparsingbuttongroup");
                if (StringUtils.isNotBlank(wpsPreViewType)) {
                    if (wpsPreViewType.equals("1")) {
                        return "21";
                    }
                    return "22";
                }
            }
            return preViewType.toString();
        }
        return "0";
    }

    /**
     * 获取在线编辑类型
     *
     * @return 在线编辑类型
     */
    public static String getEditType() {
        Map<String, Object> newAttachParam = getNewParam();
        Object editType = newAttachParam.get("editbuttongroup");
        // "1" becomes "11" or "12" by file_edit_mode, using getDefaultEditType when that is blank.
        // "2" becomes "21" only when editparsingbuttongroup is "1", else "22", even when it is
        // blank. Other values pass through.
        if (StringUtils.isNotBlank(editType)) {
            if ("1".equals(editType)) {
                Object defaultChoose = newAttachParam.get("file_edit_mode");
                if (StringUtils.isBlank(defaultChoose)) {
                    defaultChoose = getDefaultEditType();
                }
                return "1".equals(defaultChoose) ? "11" : "12";

            }
            if (editType.equals("2")) {
                Object wpsChoose = newAttachParam.get("editparsingbuttongroup");
                if ("1".equals(wpsChoose)) {
                    return "21";
                }

                return "22";
            }

            return editType.toString();
        }


        // 未配置编辑方式时按默认编辑方式
        return "1".equals(getDefaultEditType()) ? "11" : "12";
    }


    public static String getDefaultEditType() {
        // isInitailVersion(7) true gives "2", false gives "1".
        boolean isV7NewAccount = InitailVersionServiceHelper.isInitailVersion(7);
        return isV7NewAccount ? "2" : "1";
    }

    /**
     * 获取onlyoffice相关参数
     *
     * @param isPreview 是否预览
     * @return
     */
    public static Map<String, String> getOnlyOfficeParam(boolean isPreview) {
        Map<String, Object> newAttachParam = getNewParam();
        Map<String, String> map = new HashMap<>();
        // The string "true" in this flag selects the suffix-1 preview keys even when isPreview is
        // false; otherwise the suffix-2 edit keys are read.
        Object onlyOffice = newAttachParam.get("editfilebyonlyoffice");
        boolean userPreview = StringUtils.isNotBlank(onlyOffice) && "true".equals(onlyOffice.toString());
        String onlyOfficeServerUrl;
        if (userPreview || isPreview) {
            // String.valueOf turns a missing key into the text "null", never a null value.
            onlyOfficeServerUrl = String.valueOf(newAttachParam.get("onlyofficeserviceaddress1"));
            String previewMode = String.valueOf(newAttachParam.get("previewstyle"));
            map.put("onlyoffice.preview.mode", previewMode);
        } else {
            onlyOfficeServerUrl = String.valueOf(newAttachParam.get("onlyofficeserviceaddress2"));
            String editMode = String.valueOf(newAttachParam.get("editstyle"));
            map.put("onlyoffice.edit.mode", editMode);
        }
        map.put("onlyOfficeServerUrl", onlyOfficeServerUrl);
        return map;
    }


    /**
     * 获取wps公有参数
     *
     * @param isPreview 是否预览
     * @return
     */
    public static Map<String, Object> getWpsPublicParam(boolean isPreview) {
        Map<String, Object> newAttachParam = getNewParam();
        Map<String, Object> map = new HashMap<>();
        // Same flag rule as the OnlyOffice getter, keyed on "editfilebyopenplatfrom"; only the
        // secret goes through the "$$" decryption.
        Object wpsPublic = newAttachParam.get("editfilebyopenplatfrom");
        boolean userPreview = StringUtils.isNotBlank(wpsPublic) && "true".equals(wpsPublic.toString());
        String wpsAppId;
        String wpsAppKey;
        if (userPreview || isPreview) {
            wpsAppId = String.valueOf(newAttachParam.get("wpsappid1"));
            wpsAppKey = decryptPath(String.valueOf(newAttachParam.get("wpsappsecret1")));
            String previewMode = String.valueOf(newAttachParam.get("previewstyle"));
            map.put("wps.previewstyle", previewMode);
        } else {
            wpsAppId = String.valueOf(newAttachParam.get("wpsappid2"));
            wpsAppKey = decryptPath(String.valueOf(newAttachParam.get("wpsappsecret2")));
            String editMode = String.valueOf(newAttachParam.get("editstyle"));
            map.put("wps.public.edit.style", editMode);
        }
        map.put("wps.appid", wpsAppId);
        map.put("wps.appsecret", wpsAppKey);
        return map;

    }

    /**
     * Blank input is returned as is. A "$$" value has the prefix dropped and the rest decrypted,
     * and on failure AttachmentUrlUtil.decryptPath returns the text without "$$". Anything else is
     * treated as plain text, including the "null" string from a missing key.
     */
    private static String decryptPath(String key) {
        if (StringUtils.isBlank(key)) {
            return key;
        }
        if (key.startsWith("$$")) {
          return AttachmentUrlUtil.decryptPath(key.substring(2));
        }
        return key;
    }

    /**
     * 获取wps私有参数
     *
     * @param isPreview 是否预览
     * @return
     */
    public static Map<String, String> getWpsPrivateParam(boolean isPreview) {
        Map<String, Object> newAttachParam = getNewParam();
        Map<String, String> map = new HashMap<>();
        Object wpsPrivate = newAttachParam.get("editfilebydocumentcenter");
        // Same flag rule, keyed on "editfilebydocumentcenter"; the app package is returned as the
        // app id, along with the secret and the server address.
        boolean userPreview = StringUtils.isNotBlank(wpsPrivate) && "true".equals(wpsPrivate.toString());
        String wpsAppId;
        String wpsAppKey;
        String serverUrl;
        if (userPreview || isPreview) {
            wpsAppId = String.valueOf(newAttachParam.get("apppackage1"));
            wpsAppKey = decryptPath(String.valueOf(newAttachParam.get("appsecret1")));
            serverUrl = String.valueOf(newAttachParam.get("wpsfileserviceaddress1"));
            String previewMode = String.valueOf(newAttachParam.get("previewstyle"));
            map.put("wps.private.preview.style", previewMode);
        } else {
            wpsAppId = String.valueOf(newAttachParam.get("apppackage2"));
            wpsAppKey = decryptPath(String.valueOf(newAttachParam.get("appsecret2")));
            serverUrl = String.valueOf(newAttachParam.get("wpsfileserviceaddress2"));
            String editMode = String.valueOf(newAttachParam.get("editstyle"));
            map.put("wps.private.edit.style", editMode);
        }
        map.put("wpsPrivateAppId", wpsAppId);
        map.put("wpsPrivateSecret", wpsAppKey);
        map.put("wpsPrivateServerUrl", serverUrl);
        return map;

    }

    /**
     * 获取YZJ参数
     *
     * @return
     */
    public static Map<String, String> getYzjParam() {
        // One key set with no preview or edit split; missing values come through as "null"
        // strings.
        Map<String, Object> newAttachParam = getNewParam();
        Map<String, String> map = new HashMap<>();
        String appId = String.valueOf(newAttachParam.get("clientid"));
        String appSecret = String.valueOf(newAttachParam.get("clientsecret"));
        String tid = String.valueOf(newAttachParam.get("tid"));
        String accountId = String.valueOf(newAttachParam.get("uid"));
        String tidSecret = String.valueOf(newAttachParam.get("tidsecret"));

        String requestUrl = String.valueOf(newAttachParam.get("url"));
        String previewStyle = String.valueOf(newAttachParam.get("previewstyle"));
        map.put("yunHome.serverUrl", requestUrl);
        map.put("yunHome.apiGateway.clientId", appId);
        map.put("yunHome.apiGateway.clientSecret", appSecret);
        map.put("yunHome.apiGateway.tid", tid);
        map.put("yunHome.apiGateway.uid", accountId);
        map.put("yunHome.apiGateway.tidSecret", tidSecret);
        map.put("yunHome.apiGateway.yzjPreviewStyle", previewStyle);
        return map;

    }

    /**
     * 获取自定义文件预览服务
     *
     * @return
     */
    public static Map<String, String> getCustomParam() {
        Map<String, Object> newAttachParam = getNewParam();
        Map<String, String> map = new HashMap<>();
        // Like the other getters, an unset value yields the text "null" rather than null.
        String customPreviewType = String.valueOf(newAttachParam.get("custompreviewext"));
        map.put("customPreviewType", customPreviewType);
        return map;
    }

    /**
     * 获取yozo内网地址
     *
     * @return
     */
    public static String getYozoPreviewServerAddress() {
        Map<String, Object> newAttachParam = getNewParam();
        // Reads the suffix-1 key; the edit counterpart below reads the suffix-2 key despite
        // sharing the same description.
        return String.valueOf(newAttachParam.get("tomcatintranetaddress1"));
    }

    /**
     * 获取yozo内网地址
     *
     * @return
     */
    public static String getYozoEditServerAddress() {
        Map<String, Object> newAttachParam = getNewParam();
        return String.valueOf(newAttachParam.get("tomcatintranetaddress2"));
    }

    /**
     * 是否为新版wps客户
     *
     * @return 是：true，否：false
     */
    public static boolean isWpsV3() {
        String wpsAppId = getWpsV3AppId();
        // True when the preview app id starts with "SX" or is exactly 16 characters. An unset id
        // becomes the 4-character "null", so the result is false.
        return StringUtils.isNotBlank(wpsAppId) && (wpsAppId.startsWith("SX") || wpsAppId.length() == 16);

    }

    /**
     * 获取AppId
     *
     * @return preview：AppId
     */
    public static String getWpsV3AppId() {
        Map<String, Object> newAttachParam = getNewParam();
        // Only the preview-side id, suffix 1, is read; the edit-side id is never consulted.
        return String.valueOf(newAttachParam.get("wpsappid1"));
    }

    /**
     * 获取预览类型
     *
     * @return
     */
    public static String getPreviewStyle() {
        Map<String, Object> newAttachParam = getNewParam();
        return String.valueOf(newAttachParam.get("previewstyle"));
    }


    /**
     * 获取不同类型的参数
     *
     * @param paramType 0：文件预览服务器地址
     *                  1：平台地址
     *                  2：回调参数
     * @return
     */
    public static String getParamByType(String paramType, boolean isPreview) {
        // Preview reads unsuffixed names and edit reads names ending in "1", a scheme unlike the
        // per-service getters, where 1 means preview. Example: isPreview true, paramType "0" and
        // preview code "3" read onlyofficedowndomain. Unmapped combinations leave param null.
        Object param = null;
        Map<String, Object> newAttachParam = getNewParam();
        if (isPreview) {
            // getPreviewType and getEditType reread the cache, so the type code and the map used
            // here come from separate reads.
            String previewType = getPreviewType();
            if ("0".equals(paramType)) {
                if ("21".equals(previewType)) {
                    param = newAttachParam.get("wpspubdowndomain");
                } else if ("22".equals(previewType)) {
                    param = newAttachParam.get("wpspridowndomain");
                } else if ("3".equals(previewType)) {
                    param = newAttachParam.get("onlyofficedowndomain");
                } else if ("4".equals(previewType)) {
                    param = newAttachParam.get("yozodowndomain");
                }
            } else if ("1".equals(paramType)) {
                if ("22".equals(previewType)) {
                    param = newAttachParam.get("wpspriurlreplace");
                } else if ("4".equals(previewType)) {
                    param = newAttachParam.get("yozourlreplace");
                }
            } else if ("2".equals(paramType)) {
                if ("21".equals(previewType)) {
                    param = newAttachParam.get("wpspubcallbackparam");
                } else if ("22".equals(previewType)) {
                    param = newAttachParam.get("wpspricallbackparam");
                }
            }
        } else {
            String editType = getEditType();
            if ("0".equals(paramType)) {
                if ("21".equals(editType)) {
                    param = newAttachParam.get("wpspubdowndomain1");
                } else if ("22".equals(editType)) {
                    param = newAttachParam.get("wpspridowndomain1");
                } else if ("3".equals(editType)) {
                    param = newAttachParam.get("onlyofficedowndomain1");
                } else if ("4".equals(editType)) {
                    param = newAttachParam.get("yozodowndomain1");
                }
            } else if ("1".equals(paramType)) {
                if ("22".equals(editType)) {
                    param = newAttachParam.get("wpspriurlreplace1");
                } else if ("4".equals(editType)) {
                    param = newAttachParam.get("yozourlreplace1");
                }
            } else if ("2".equals(paramType)) {
                if ("21".equals(editType)) {
                    param = newAttachParam.get("wpspubcallbackparam1");
                } else if ("22".equals(editType)) {
                    param = newAttachParam.get("wpspricallbackparam1");
                }
            }
        }
        // Unlike the getters, a missing value here returns real null rather than the text "null".
        if (null != param) {
            return param.toString();
        }
        return null;

    }

    /**
     * 获取onlyoffice jwt签名
     *
     * @return
     */
    public static String getOnlyOfficeJwtKey() {
        Map<String, Object> newAttachParam = getNewParam();
        // A missing jwtsecret becomes "null", which has no "$$" prefix and so is returned
        // unchanged.
        String jwtSecret = String.valueOf(newAttachParam.get("jwtsecret"));
        return decryptPath(jwtSecret);
    }

    /**
     * A null cache result becomes an empty map. Otherwise the cache is read a second time and that
     * second result is returned, so each call costs two lookups.
     */
    private static Map<String, Object> getNewParam() {
        Map<String, Object> params = ServiceSvcFactory.getService(IParameterReaderService.class).loadPublicParameterFromCache("bos_fileserverconfig");
        if (params == null) {
            return new HashMap<>();
        }
        return ServiceSvcFactory.getService(IParameterReaderService.class).loadPublicParameterFromCache("bos_fileserverconfig");
    }

}
