/*
 * Helpers for the import log page and its file deletion. They read whether the page was opened
 * from the log menu, and add that flag and the app and form ids to URLs. They also check the
 * current user's delete permission, build the message shown when it is missing, and write
 * operation logs through ILogService. Deleting is off unless the import.candeletefile system
 * property is "true". The app id and form caption lookups can fail; failures are logged and fall
 * back to the ids.
 */
package kd.bos.svc.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportLogDeleteFileUtil {
    private static final String IS_FROM_LOG_MENU = "isfromlogmenu";
    /**
     * Looked up once when the class loads and shared by every log call.
     */
    private static final ILogService logService = ServiceFactory.getService(ILogService.class);
    private static final Log log = LogFactory.getLog(ImportLogDeleteFileUtil.class);
    private static final String BOS_SVC_COMMON = "bos-svc-common";
    public static final String DELETE_PERM_ITEM = "4715e1f1000000ac";

    public static boolean isFromLogMenu(FormShowParameter formShowParameter) {
        Object isfromMenu = formShowParameter.getCustomParam(IS_FROM_LOG_MENU);
        // The parameter must be a String or absent; any other type makes the cast throw.
        return StringUtils.equals("true", (String) isfromMenu);
    }

    public static FileService getFileService() {
        return FileServiceFactory.getAttachmentFileService();
    }

    public static boolean isCanDeleteFile() {

        // Only the exact text "true" enables deletion; "TRUE" or an unset property leaves it off.
        return StringUtils.equals("true", System.getProperty("import.candeletefile", "false"));
    }

    /**
     * @deprecated 新代码请使用{@link #createAppLog(String, String, MultiLangEnumBridge, MultiLangEnumBridge, String...)}
     */
    @Deprecated
    public static void createAppLoCodeRuleUtilsg(String formId, String bizAppId, String opName, String opDesc) {
        // Despite its name it only forwards to createAppLog with the same arguments.
        createAppLog(formId, bizAppId, opName, opDesc);
    }

    /**
     * @deprecated 新代码请使用{@link #createAppLog(String, String, MultiLangEnumBridge, MultiLangEnumBridge, String...)}
     */
    @Deprecated
    public static void createAppLog(String formId, String bizAppId, String opName, String opDesc){
        AppLogInfo appLogInfo = buildAppInfo(formId, bizAppId, opName, opDesc);
        logService.addLog(appLogInfo);
    }

    /**
     * 新版的创建日志
     * @param formId 表单标识
     * @param bizAppId 应用标识
     * @param opNameBridge 操作名称，一般为常量MultiLangEnumBridge
     * @param opDescBridge 描述，一般为常量MultiLangEnumBridge
     * @param opDescArgs 描述参数
     */
    public static void createAppLog(String formId, String bizAppId, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... opDescArgs){
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(bizAppId);
        appLogInfo.setBizObjID(formId);
        // The operation name is passed under the attachOp key, and the description bridge is
        // filled with opDescArgs.
        appLogInfo.setOpName("attachOp", opNameBridge);
        appLogInfo.setOpDesc(opDescBridge, opDescArgs);
        logService.addLog(appLogInfo);
    }

    private static AppLogInfo buildAppInfo(String formId, String bizAppId, String opName, String opDesc) {

        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(bizAppId);
        appLogInfo.setBizObjID(formId);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        return appLogInfo;
    }

    public static String getBizAppId(String appId, String formId) {
        String bizAppId;
        try {
            // If the app cache lookup throws, including when no app comes back, the id is taken
            // from the form number instead.
            bizAppId = AppMetadataCache.getAppInfo(appId).getId();
        } catch (Exception e) {
            log.error(e);
            bizAppId = BizAppServiceHelp.getAppIdByFormNum(formId);
        }
        return bizAppId;
    }


    public static boolean checkDeletePermission(String appId, String formId, String permItemId) {
        // Reads the user of the current request, so this must run on a thread where RequestContext
        // is set.
        long currUserId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(currUserId, appId, formId, permItemId);
    }

    public static String wrapUrl(FormShowParameter formShowParameter, String url) {
        if (isFromLogMenu(formShowParameter)) {
            // Parameters are joined with "&", so the url must already have a query part:
            // "page?x=1" becomes "page?x=1&isfromlogmenu=true&appId=a&fId=f", and empty ids are
            // left out.
            url += ("&" + IS_FROM_LOG_MENU + "=true");
        }
        String appId = formShowParameter.getAppId();
        String fId = formShowParameter.getFormId();
        if (StringUtils.isNotEmpty(appId)) {

            url += ("&appId=" + appId);
        }
        if (StringUtils.isNotEmpty(fId)) {
            url += ("&fId=" + fId);
        }
        return url;

    }

    public static String getNoDeletePermissionMsg(String formId) {
        String msg = ResManager.loadKDString("您没有“%s”的删除权限，请联系管理员。", "ImportLogDeleteFileUtil_0", ImportLogDeleteFileUtil.BOS_SVC_COMMON, new Object[0]);
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
            LocaleString caption = formConfig.getCaption();
            // The placeholder gets the form caption in the current locale; if the config or
            // caption cannot be read, the raw formId is used.
            msg = String.format(msg, caption.getLocaleValue());
        } catch (Exception e) {
            log.error(e);
            msg = String.format(msg, formId);
        }

        return msg;
    }
}
