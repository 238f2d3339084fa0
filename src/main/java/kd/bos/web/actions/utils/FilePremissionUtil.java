/*
 * Decides whether the current user may act on attachment and temporary files, such as upload,
 * preview, download, delete, rename or mark, and reports the result to HTTP responses or form
 * views. The public entry points (path checks, upload checks, form-view operation checks,
 * temporary-file checks, image preview) each build a list of maps holding entityNum, billPkId and
 * permItem. They pass that list to hasEntityPermission or hasTempPermission, which call
 * doCheckPermission for a functional-permission check followed by a data-rule check. Most entry
 * points first ask the attachment service whether file checking is switched on, and let everything
 * pass when it is off. State is shared through a distributed cache, read for check-id entries and
 * import markers, and through each page cache, which holds the serialized "attachmentPermission"
 * map and per-control flag keys.
 */
package kd.bos.web.actions.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.attachment.SyncStatus;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.session.AuthMethodEnum;
import kd.bos.web.DispatchServiceHelper;

public class FilePremissionUtil
{
  private static Log log = LogFactory.getLog(FilePremissionUtil.class);
  private static final String STATUS = "status";
  private static final String DESCRIPTION = "description";
  private static final String ERROR = "error";
  private static final String BOS_SVC_COMMON = "bos-svc-common";
  private static final String ATT_ENTRYGRID_UPLOADVIEW_FORMID = "bos_entryattach_upload";
  private static final String ATT_FIELD_MOB = "bos_mobtb_attfield_upload";
  private static final String PRINT_CHECKID = "PrintCheckId:";
  private static final String ATTACHMENT_CHECKID = "TempFileCheckId:";
  private static final String REPORT_CHECKID = "ReportTempFileCheckId:";
  protected static final String ID_MAP_KEY = "id";
  private static final String PERM_BIZOBJAPP = "perm_bizobjapp";
  private static final String BIZAPP = "bizapp";
  private static final String ENTITY_BOS_BILL_FILE_MAPPING = "bos_bill_file_mapping";
  /**
   * Pairs each attachment permission item id with the key used in the result map that genResultMap
   * builds; refreshPermission uses it to find the cached value for one item.
   */
  private static final Map<String, String> permItemMapping = new HashMap(11);
  /**
   * Distributed cache read by the temp-file and print checks under the check-id prefixes below,
   * and by checkUploadPermission for one-shot import markers.
   */
  private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

  /**
   * Permission item checked by checkImagePermission. It is neither the delete item nor the upload
   * item, so for anonymous users it always reaches the guest-access branch of checkWhenNoUserId.
   */
  private static final String CHECKIMGPREVIEWPERM = "4XB04WZ/ZX+L";

  /**
   * Keys here must match those written by genResultMap, because refreshPermission reads the cached
   * map as map[key][key].
   */
  static
  {
    permItemMapping.put("2NJ5SR4NUEJ=", "upload");
    permItemMapping.put("2NJ5VA7D2ONF", "preview");
    permItemMapping.put("2NJ5W8AA040D", "rename");
    permItemMapping.put("2NJ5XVVCMBCL", "download");
    permItemMapping.put("2NJ5YJOIS+MJ", "delete");
    permItemMapping.put("2NJ5ZK67OB2T", "mark");
    permItemMapping.put("2NJ6+I0X0CJ8", "attView");
  }

  /**
   * Returns the path, with repeated slashes collapsed on the attachment branch, or throws
   * KDException when the user lacks permItem on every entity the file is bound to. A blank path is
   * returned unchanged and is not checked.
   */
  public static String checkFilePremission(Map<String, Object> param)
    throws UnsupportedEncodingException
  {
    String path = param.get("path") != null ? (String)param.get("path") : "";
    String permItem = param.get("permItem") != null ? (String)param.get("permItem") : "";
    if (StringUtils.isNotBlank(path)) {
      List<Map<String, Object>> refEntityList = new ArrayList(10);
      // Temporary download links carry no stored path mapping. Their owning entity is read from
      // the cache entry written under the TempFileCheckId prefix for the file id.
      if (path.contains("tempfile/download.do?configKey"))
      {
        boolean checkTempFilePermission = Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class
          .getSimpleName(), "checkTempFilePermission", new Object[0])));
        if (!checkTempFilePermission) {
          return path;
        }
        // Takes the text after the first "id=", e.g. "...download.do?configKey=k&id=abc" gives
        // "abc". A URL without "id=" makes index 1 throw.
        String tempFileId = path.split("id=")[1];

        // A cache miss leaves refEntityList empty, and hasEntityPermission treats an empty list as
        // permitted.
        String checkIdValue = cache.get(ATTACHMENT_CHECKID + tempFileId);
        if (StringUtils.isNotBlank(checkIdValue)) {
          Map<String, Object> refEntityMap = SerializationUtils.fromJsonString(checkIdValue, Map.class);
          refEntityMap.put("permItem", permItem);
          refEntityList.add(refEntityMap);
        }
      } else {
        boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class
          .getSimpleName(), "checkFilePermission", new Object[0])));
        if (!checkFilePermission) {
          return path;
        }

        // replaceAll alone is not enough, because "///" becomes "//" in one pass. For example,
        // "a///b" turns into "a//b" on the first pass and "a/b" on the second.
        while (path.contains("//")) {
          path = path.replaceAll("//", "/");
        }

        // Passing TRUE makes getFileRefListByPath write the missing file-to-bill mapping when no
        // synced row exists yet.
        refEntityList = getFileRefListByPath(path, Boolean.TRUE);
      }
      // Forces the caller's permItem onto every entry, including maps read from cache or built
      // from mapping rows.
      for (Map refEntityMap : refEntityList) {
        refEntityMap.put("permItem", permItem);
      }
      if (!hasEntityPermission(refEntityList).booleanValue()) {
        throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])), new Object[0]);
      }
    }

    return path;
  }

  /**
   * Finds the entities a stored file belongs to by loading bos_bill_file_mapping rows with exactly
   * this path and a successful sync status. Each row yields a map holding entityNum and billPkId.
   */
  public static List<Map<String, Object>> getFileRefListByPath(String path, Boolean syncWriteMapping)
  {
    List refEntityList = new ArrayList();

    QFilter pathEquals = new QFilter("path", "=", path);
    QFilter syncStatusEquals = new QFilter("syncStatus", "=", SyncStatus.Success.getValue());
    QFilter[] qFilters = { pathEquals, syncStatusEquals };

    String selectFields = "APPID,BIZOBJ,BILLPKID";
    DynamicObject[] billFileMappings = BusinessDataServiceHelper.load(ENTITY_BOS_BILL_FILE_MAPPING, selectFields, qFilters);
    for (DynamicObject fileBillMapping : billFileMappings) {
      Map refEntityMap = new HashMap(2);

      DynamicObject bizobj = fileBillMapping.getDynamicObject("BIZOBJ");
      // Rows without a business object are skipped. If every row is skipped, the list is empty but
      // no mapping write is started, because rows did exist.
      if (bizobj != null) {
        String entityNum = bizobj.getString("NUMBER");
        refEntityMap.put("entityNum", entityNum);
        refEntityMap.put("billPkId", fileBillMapping.get("billpkid"));
        refEntityList.add(refEntityMap);
      }

    }

    // The write only runs when the query returned no rows at all, and the current call still
    // returns the empty list.
    if ((billFileMappings.length == 0) && (syncWriteMapping.booleanValue())) {
      BillFileMappingWriter.syncWriteFileBillMapping(path);
    }

    return refEntityList;
  }

  /**
   * Returns TRUE when file checking is off, when the list or its first map is empty, or, for known
   * users, when doCheckPermission finds any entry allowed. The entityNum and permItem of the first
   * entry decide the anonymous path and the blank-value path for the whole list. When either value
   * is blank for a logged-in user, the method throws instead of returning FALSE.
   */
  public static Boolean hasEntityPermission(List<Map<String, Object>> refEntityList) {
    boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class
      .getSimpleName(), "checkFilePermission", new Object[0])));
    long curUserId = RequestContext.get().getCurrUserId();

    log.info("checkFilePermission : " + checkFilePermission + " ; curUserId : " + curUserId + " ; attRefEntityKeyList : " + SerializationUtils.toJsonString(refEntityList));
    if (!(checkFilePermission)) {
      return Boolean.TRUE;
    }
    // Callers such as getFileRefListByPath and checkFilePremission can produce an empty list when
    // no entity is bound to the file, so the file is not checked.
    if ((refEntityList.size() == 0) || (refEntityList.get(0).size() == 0))
    {
      return Boolean.TRUE;
    }
    Object entityNumObj = refEntityList.get(0).get("entityNum");
    Object permItemObj = refEntityList.get(0).get("permItem");
    String permItem = null; String entityNum = null;
    if (permItemObj instanceof String) {
      permItem = (String)permItemObj;
    }
    if (entityNumObj instanceof String) {
      entityNum = (String)entityNumObj;
    }
    // A current user id of -1 is treated as having no logged-in user.
    if (curUserId == -1L) {
      return checkWhenNoUserId(entityNum, permItem);
    }

    Boolean hasPermission = Boolean.valueOf(false);
    // Both values must be present. Otherwise the method falls through to the throw below rather
    // than returning FALSE.
    if ((!StringUtils.isBlank(entityNum)) && (!StringUtils.isBlank(permItem))) {
      log.info("begin check --- curUserId : " + curUserId + " ; checkEntityKeyList : " + SerializationUtils.toJsonString(refEntityList));

      hasPermission = doCheckPermission(refEntityList, curUserId, hasPermission, false);

      log.info("hasPermission : " + hasPermission + " ; curUserId : " + curUserId);
      return hasPermission;
    }

    log.info("kd.bos.web.actions.handler.ImportAttachHandle.handler --- entityNum = " + entityNum + " --- ,permItem = " + permItem);

    throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])), new Object[0]);
  }

  // Without a logged-in user: delete is never allowed, upload is refused on the initial version,
  // otherwise guest sessions pass and other sessions depend on the form's guest access setting.
  private static Boolean checkWhenNoUserId(String entityNum, String permItem)
  {
    // With nothing to check against, anonymous access is let through.
    if ((StringUtils.isEmpty(entityNum)) || (StringUtils.isEmpty(permItem))) {
      return Boolean.TRUE;
    }
    if (StringUtils.equals(permItem, "2NJ5YJOIS+MJ"))
    {
      return Boolean.valueOf(false);
    }
    if ((StringUtils.equals(permItem, "2NJ5SR4NUEJ=")) && (InitailVersionServiceHelper.isInitailVersion(8)))
    {
      return Boolean.valueOf(false);
    }
    // Guest authentication methods pass directly. Other anonymous sessions need the form itself to
    // allow guest access.
    AuthMethodEnum authMethod = RequestContext.get().getAuthMethod();
    if ((AuthMethodEnum.GUEST_AUTH_CODE == authMethod) || (AuthMethodEnum.GUEST_KDEDCBA == authMethod)) {
      return Boolean.TRUE;
    }

    // The remote result is cast and unboxed, so a null reply from FormService would throw here.
    boolean isGuestAccess = ((Boolean)DispatchServiceHelper.invokeBOSService("FormService", "checkGuestAccess", new Object[] { entityNum })).booleanValue();
    if (isGuestAccess) {
      return Boolean.TRUE;
    }
    return Boolean.valueOf(false);
  }

  /**
   * Grants access as soon as one entry passes both the functional item check and the data rule
   * check, so the entries are combined with OR. An exception while checking one entry is logged
   * and the next entry is tried. When every entry fails, the hasPermission value passed in is
   * returned, which callers pass as false.
   */
  private static Boolean doCheckPermission(List<Map<String, Object>> refEntityList, long curUserId, Boolean hasPermission, boolean isTempDownload)
  {
    String entityNumCheck;
    for (Map entity : refEntityList) {
      try {
        // In temp-download mode, an entry that has a permissionItemId key with a blank value is
        // allowed at once. Every other entry goes through the full check.
        if ((!isTempDownload) || (!entity.containsKey("permissionItemId")) || (!StringUtils.isBlank(entity.get("permissionItemId"))))
        {
          Object billPkIdCheck = entity.get("billPkId");
          List billPkIdList = convertBillPkId(billPkIdCheck);
          entityNumCheck = (String)entity.get("entityNum");

          // In temp-download mode, the entry's permissionItemId is used, falling back to the
          // download item when the key is absent. Otherwise the entry's permItem is used.
          String permItemCheck = isTempDownload ? entity.get("permissionItemId") == null ? "2NJ5XVVCMBCL" : (String)entity.get("permissionItemId") : String.valueOf(entity.get("permItem"));

          Set permissionCheckSet = convertPermItem(permItemCheck);
          Map permMap = PermissionServiceHelper.checkMultiPermItemInfos(curUserId, entityNumCheck, permissionCheckSet);

          log.info("checkFunctionPermission : permMap = " + permMap);

          Boolean hasDataPermission = checkDataPermission(curUserId, entityNumCheck, billPkIdCheck, permItemCheck, billPkIdList);

          // A missing result for the item makes the unboxing throw, which the catch below logs
          // before moving to the next entry.
          if ((((Boolean)permMap.get(permItemCheck)).booleanValue()) && (hasDataPermission.booleanValue())) {
            hasPermission = Boolean.valueOf(true);
            break;
          }
        }
        else
        {
          return Boolean.TRUE;
        }
      }
      catch (Exception e) {
        log.error("FilePremissionUtil.doCheckPermission() occur Exception: " + e.getMessage(), e);
      }
    }

    return hasPermission;
  }

  /**
   * When no usable bill id exists (new or unsaved records, see convertBillPkId), only the
   * functional permission counts and data rules are skipped.
   */
  private static Boolean checkDataPermission(long curUserId, String entityNum, Object billPkId, String permItem, List<Object> billPkIdList)
  {
    if (billPkIdList.size() > 0) {
      return doCheckDataPerm(curUserId, entityNum, billPkId, permItem, billPkIdList);
    }
    return Boolean.valueOf(true);
  }

  /**
   * Resolves the application that owns the entity so the rule check is sent to that application's
   * permission service.
   */
  private static Boolean doCheckDataPerm(long curUserId, String entityNum, Object billPkId, String permItem, List<Object> billPkIdList)
  {
    Boolean hasDataPermission;
    String appId = getAppId(entityNum);

    log.info("checkDataPermission : curUserId = " + curUserId + " ; appId = " + appId + " ; entityNumCheck = " + entityNum + " ; billPkIdList = " + billPkIdList);

    // The "view" rule is always checked first; the stricter modify rule below runs only if view
    // already passed.
    Map dataPermMap = getDataPermResult(curUserId, entityNum, billPkIdList, appId, "view");
    // The result map is keyed by the bill id, so the lookup needs an object equal to the one
    // placed in billPkIdList. A missing key yields null.
    hasDataPermission = (Boolean)dataPermMap.get(billPkId);

    // Modifying operations additionally need the "modify" data rule
    if ((("2NJ5SR4NUEJ=".equals(permItem)) || ("2NJ5YJOIS+MJ".equals(permItem)) || ("2NJ5W8AA040D".equals(permItem)) || ("2NJ5ZK67OB2T".equals(permItem)))
      && (Boolean.TRUE.equals(hasDataPermission)))
    {
      dataPermMap = getDataPermResult(curUserId, entityNum, billPkIdList, appId, "modify");
      hasDataPermission = (Boolean)dataPermMap.get(billPkId);
    }
    return hasDataPermission;
  }

  /**
   * Runs the operation rule check for the given operate key against the listed bill ids and
   * returns the result per id. The StringBuilder argument is a fresh buffer that is not read
   * afterwards.
   */
  private static Map<Object, Boolean> getDataPermResult(long curUserId, String entityNum, List<Object> billPkIdList, String appId, String operateKey)
  {
    Map dataPermMap = null;
    try {
      dataPermMap = (Map)DispatchServiceHelper.invokeBOSServiceByAppId(appId, "PermissionService", "checkOperationRule", new Object[] { Long.valueOf(curUserId), entityNum, operateKey, billPkIdList, new StringBuilder() });
    }
    catch (Exception e) {
      // fall back to the BOS service when the app's service cannot be reached
      log.error("invokeBOSServiceByAppId error.", e);
      dataPermMap = (Map)DispatchServiceHelper.invokeBOSService("PermissionService", "checkOperationRule", new Object[] { Long.valueOf(curUserId), entityNum, operateKey, billPkIdList, new StringBuilder() });
    }

    log.info("checkDataPermission : operationKey = view ; dataPermMap = " + dataPermMap);

    return dataPermMap;
  }

  /**
   * Maps an entity number to its application number, using "bos" when either the form's
   * application id or its number cannot be found.
   */
  private static String getAppId(String entityNum) {
    String appInnerId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
    if (StringUtils.isBlank(appInnerId)) {
      return "bos";
    }
    String appId = MetadataDao.getAppNumberByAppId(appInnerId);
    if (StringUtils.isBlank(appId)) {
      return "bos";
    }
    return appId;
  }

  private static List<Object> convertBillPkId(Object billPkId) {
    List billPkIdList = new ArrayList();
    // Blank ids and "0" give an empty list. For example, genBillPkId returns 0L for an unsaved
    // record, so data rules are skipped for it.
    if ((!StringUtils.isBlank(billPkId)) && (!"0".equals(billPkId.toString())))
    {
      billPkIdList.add(billPkId);
      return billPkIdList;
    }

    return billPkIdList;
  }

  /**
   * Wraps one permission item in a set for the multi-item permission API.
   */
  public static Set<String> convertPermItem(String permItem)
  {
    Set permSet = new HashSet();
    permSet.add(permItem);
    return permSet;
  }

  /**
   * Upload check with no entity, application or item given. The entity then comes from the
   * request's "fId" parameter.
   */
  public static Boolean checkUploadPermission(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    return checkUploadPermission(request, response, "", "", "");
  }

  public static Boolean checkUploadPermission(HttpServletRequest request, HttpServletResponse response, String appId, String entityNum, String permItem)
    throws IOException
  {
    return checkUploadPermission(request, response, appId, entityNum, permItem, null);
  }

  /**
   * Runs the upload check for one HTTP request. It returns TRUE when checking is off, when the
   * page was opened with the workflow source, or when no entity number can be found. On denial, it
   * writes a JSON error body to the response before returning FALSE.
   */
  public static Boolean checkUploadPermission(HttpServletRequest request, HttpServletResponse response, String appId, String entityNum, String permItem, FileItem fileItem)
    throws IOException
  {
    String pageId = "";
    Object billPkId = "";
    Boolean hasEntityPermission;
    if (fileItem != null) {
      pageId = fileItem.getPageId();
    }
    // The bill id comes only from the FileItem's page id. A page id taken later from the header or
    // parameter is used for the bypass and the import marker, but not for the bill id.
    billPkId = genBillPkId(pageId);

    boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class
      .getSimpleName(), "checkFilePermission", new Object[0])));
    if (!checkFilePermission) {
      return Boolean.TRUE;
    }
    // The page id is looked up in this order: the FileItem, then the "pageId" header, then the
    // "pageId" request parameter.
    if (StringUtils.isEmpty(pageId)) {
      pageId = request.getHeader("pageId");
      if (StringUtils.isBlank(pageId)) {
        pageId = request.getParameter("pageId");
      }
    }

    if (tryGetHasRightValue(pageId).booleanValue()) {
      return Boolean.TRUE;
    }
    List refEntityList = new ArrayList();
    if (StringUtils.isBlank(entityNum)) {
      entityNum = request.getParameter("fId");
    }
    if (StringUtils.isBlank(entityNum)) {
      log.info("kd.bos.web.actions.utils.FilePermissionUtil.checkUploadPermission --- entityNum = " + entityNum);
      return Boolean.TRUE;
    }

    // Replaces a form number with the entity type id from its form config, so permissions are
    // checked on the underlying entity.
    entityNum = getRealEntityNum(entityNum);
    Map param = new HashMap();
    param.put("entityNum", entityNum);
    param.put("billPkId", billPkId);
    param.put("permItem", permItem);
    refEntityList.add(param);
    // The three import start forms can be switched to the import permission item by a cache marker
    // that names the entity and the page.
    if ((StringUtils.equals(entityNum, "bos_importstart")) || (StringUtils.equals(entityNum, "bos_importentry_start")) || (StringUtils.equals(entityNum, "bos_mobile_import")))
    {
      // an import marker for this page switches the check to the import permission item
      if (cache.get("import_" + entityNum + "_" + pageId) != null) {
        param.put("permItem", "4730fc9f000003ae");
        permItem = "4730fc9f000003ae";
        List refEntityListForImport = new ArrayList();
        refEntityListForImport.add(param);
        hasEntityPermission = hasEntityPermission(refEntityListForImport);
        // Removing the marker after use means only the first check after it was set uses the
        // import item.
        cache.remove("import_" + entityNum + "_" + pageId);
      } else {
        hasEntityPermission = hasEntityPermission(refEntityList);
      }
    } else {
      hasEntityPermission = hasEntityPermission(refEntityList);
    }

    // The error message names the item actually checked, which is the import item when the marker
    // was used.
    if (!(hasEntityPermission.booleanValue())) {
      writeErrorMessage(response, genNoPermissionTips(entityNum, permItem));
    }

    return hasEntityPermission;
  }

  /**
   * Returns "" when there is no page id or the page's view cannot be read. It returns 0L when the
   * page's data entity was not loaded from the database, and the entity's primary key otherwise.
   */
  public static Object genBillPkId(String pageId) {
    Object billPkId = "";
    if (StringUtils.isBlank(pageId)) {
      return billPkId;
    }
    try {
      SessionManager sm = SessionManager.getCurrent();
      // Marks the session as serving a request thread before the view is fetched;
      // tryGetHasRightValue does the same before reading session data.
      sm.setRequestThread(true);
      IFormView formView = sm.getViewNoPlugin(pageId);
      billPkId = formView.getModel().getDataEntity().getPkValue();

      if (!formView.getModel().getDataEntity().getDataEntityState().getFromDatabase())
        billPkId = Long.valueOf(0L);
    }
    catch (Exception e)
    {
      log.error(e);
    }
    return billPkId;
  }

  /**
   * Reads the form config through the metadata service and returns its entity type id. If the
   * config is blank, or both ways of parsing it fail, the given number is returned unchanged.
   */
  private static String getRealEntityNum(String entityNum) {
    String formConfigStr = (String)DispatchServiceHelper.invokeBOSServiceByFormId(entityNum, MetadataService.class
      .getSimpleName(), "loadFormConfig", new Object[] { entityNum });
    if (StringUtils.isBlank(formConfigStr)) {
      return entityNum;
    }
    FormConfig formConfig;
    try {
      // Parsing with the control-type deserializer is tried first, with plain JSON deserialization
      // into FormConfig as the fallback.
      formConfig = (FormConfig)ControlTypes.fromJsonStringToObj(formConfigStr);
    }
    catch (Exception e) {
      log.error(e);
      try {
        formConfig = SerializationUtils.fromJsonString(formConfigStr, FormConfig.class);
      }
      catch (Exception e2) {
        log.error(e2); return entityNum;
      }

    }

    return formConfig.getEntityTypeId();
  }

  /**
   * Writes a JSON body with status "error" and the message in the description field to the HTTP
   * response.
   */
  private static void writeErrorMessage(HttpServletResponse response, String errorMessage)
    throws IOException
  {
    Map result = new HashMap();
    result.put(STATUS, ERROR);
    result.put(DESCRIPTION, errorMessage);
    String jsonResult = SerializationUtils.toJsonString(result);
    ActionUtil.writeResponseJson(response, jsonResult);
  }

  /**
   * Returns an empty string for a blank entity number; otherwise it builds the message for a
   * one-element set.
   */
  public static String genNoPermissionTips(String entityNum, String permissionItem)
  {
    if (StringUtils.isBlank(entityNum)) {
      return "";
    }
    return genNoPermissionTips(new HashSet(Collections.singletonList(entityNum)), permissionItem);
  }

  /**
   * Builds a localized message listing the display names of all entities, each in quotes, and the
   * name of the permission item. The raw item id is used when the item has no name.
   */
  public static String genNoPermissionTips(Set<String> entityNums, String permissionItem) {
    if (CollectionUtils.isEmpty(entityNums)) {
      return "";
    }
    StringBuilder entityLocaleString = new StringBuilder();
    for (String entityNum : entityNums) {
      // Each name is followed by a separator, e.g. {"A","B"} gives “A”、“B”、 and the trailing
      // separator is then removed. Order follows HashSet iteration.
      entityLocaleString.append("“").append(getEntityDisplayName(entityNum)).append("”").append("、");
    }
    int strLength = entityLocaleString.length();
    if (strLength > 0) {
      entityLocaleString.deleteCharAt(strLength - 1);
    }
    String noPermissionTip = ResManager.loadKDString("您没有%1$s的“%2$s”权限。", "NoPermissionTips", BOS_SVC_COMMON, new Object[0]);

    // getPermItemNameById returning null means the raw item id is shown in the message instead.
    String permissionName = PermissionServiceHelper.getPermItemNameById(permissionItem);
    if (permissionName == null) {
      permissionName = permissionItem;
    }

    return String.format(noPermissionTip, new Object[] { entityLocaleString, permissionName });
  }

  /**
   * Returns "" when the entity's metadata cannot be loaded, so the message still forms, just with
   * an empty name.
   */
  private static String getEntityDisplayName(String entityNum) {
    MainEntityType dataEntityType;
    try {
      dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
    } catch (Exception e) {
      log.error("kd.bos.web.actions.utils.FilePermissionUtil.genNoPermissionTips --- entityNum is error : " + e);
      return "";
    }
    return dataEntityType.getDisplayName().getLocaleValue();
  }

  /**
   * Message for missing two permission items on one entity. genUploadMsg still uses it when both
   * upload and attachment view are denied.
   */
  @Deprecated
  public static String genNoPermissionTipsForTwoPerms(String entityNum, String firstPermissionItem, String secondPermissionItem)
  {
    if (StringUtils.isBlank(entityNum)) {
      return "";
    }
    String noPermissionTip = ResManager.loadKDString("您没有“%1$s”的“%2$s”和“%3$s”权限。", "NoPermissionTipsForTwoPerms", BOS_SVC_COMMON, new Object[0]);

    String firstPermissionName = PermissionServiceHelper.getPermItemNameById(firstPermissionItem);
    String secondPermissionName = PermissionServiceHelper.getPermItemNameById(secondPermissionItem);
    if (firstPermissionName == null) {
      firstPermissionName = firstPermissionItem;
    }
    if (secondPermissionName == null) {
      secondPermissionName = secondPermissionItem;
    }

    return String.format(noPermissionTip, new Object[] { getEntityDisplayName(entityNum), firstPermissionName, secondPermissionName });
  }

  /**
   * Reads the page id from the header, then the parameter, and applies the workflow-source bypass
   * to it.
   */
  @Deprecated
  public static Boolean tryGetHasRightValue(HttpServletRequest request)
  {
    String pageId = request.getHeader("pageId");
    if (StringUtils.isBlank(pageId)) {
      pageId = request.getParameter("pageId");
    }
    return tryGetHasRightValue(pageId);
  }

  // Pages opened with the custom parameter SOURCE = "WF" bypass the attachment permission check
  public static Boolean tryGetHasRightValue(String pageId)
  {
    try {
      // A blank page id, an unknown page or any error all return false, so the bypass only applies
      // to pages found in the session.
      if (StringUtils.isBlank(pageId)) {
        return Boolean.valueOf(false);
      }
      SessionManager sm = SessionManager.getCurrent();
      sm.setRequestThread(true);
      FormShowParameter formShowParameter = sm.getFormShowParameter(pageId);
      if (formShowParameter == null) {
        return Boolean.valueOf(false);
      }

      String source = (String)formShowParameter.getCustomParam("SOURCE");
      boolean hasRight = "WF".equals(source);
      log.info("tryGetHasRightValue source is " + source + ", hasRight is " + hasRight);
      return Boolean.valueOf(hasRight);
    } catch (Throwable e) {
      log.warn("tryGetHasRightValue fail : " + e);
    }
    return Boolean.valueOf(false);
  }

  /**
   * Pushes the full attachment permission map to the client control once per control key and page.
   * It does nothing when checking is off, when there is no logged-in user, or when the page has
   * the workflow bypass. Only the guard reads the current user id from the request context; the
   * query uses the currUserId argument.
   */
  public static void allPermissionQuery(IPageCache pageCache, String key, Long currUserId, String entityNum, IClientViewProxy clientViewProxy, IFormView view)
  {
    boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class
      .getSimpleName(), "checkFilePermission", new Object[0])));
    long curUserId = RequestContext.get().getCurrUserId();
    if (!checkFilePermission)
      return;
    if (-1L == curUserId) {
      return;
    }
    if (getHasRightValue(view)) {
      return;
    }

    // The flag set below marks this control as already served, so repeated calls for the same key
    // do nothing.
    if (org.apache.commons.lang3.StringUtils.isNotBlank(pageCache.get("flagKey:" + key))) {
      return;
    }

    Map resultMap = null;
    // A normal form with nothing cached queries the database, which also fills the page cache.
    // Entry upload views and pages that already have a cached map go through the cache chain.
    if ((!isEntryView(view)) && (org.apache.commons.lang3.StringUtils.isBlank(pageCache.get("attachmentPermission")))) {
      resultMap = queryPermissionFromDB(pageCache, currUserId, entityNum);
    } else {
      resultMap = queryPermissionFromCache(pageCache, currUserId, entityNum, view);
    }

    pageCache.put("flagKey:" + key, key);
    clientViewProxy.invokeControlMethod(key, "setAttPermission", new Object[] { resultMap });
  }

  /**
   * appId is not used; the call goes to the overload without it.
   */
  public static void allPermissionQuery(IPageCache pageCache, String key, Long currUserId, String appId, String entityNum, IClientViewProxy clientViewProxy, IFormView view)
  {
    allPermissionQuery(pageCache, key, currUserId, entityNum, clientViewProxy, view);
  }

  /**
   * Checks one item on one entity without a bill id, so data rules are skipped.
   */
  public static boolean hasAttachmentOpPermission(String entityNum, String permItem, IFormView view, boolean showTips) {
    return hasAttachmentOpPermission(null, entityNum, permItem, view, showTips);
  }

  public static boolean hasAttachmentOpPermission(String appId, String entityNum, String permItem, IFormView view, boolean showTips)
  {
    return hasAttachmentOpPermission(appId, entityNum, null, permItem, view, showTips);
  }

  /**
   * Returns true at once for a view with the workflow bypass. Otherwise it checks the item with
   * hasEntityPermission and can show the no-permission message on the view.
   */
  public static boolean hasAttachmentOpPermission(String appId, String entityNum, Object billPkId, String permItem, IFormView view, boolean showTips)
  {
    boolean isHasRight = getHasRightValue(view);

    // getHasRightValue returns true for a null view, so the bypass also requires a non-null view.
    if ((view != null) && (isHasRight)) {
      return true;
    }

    List refEntityList = genRefEntityList(appId, entityNum, billPkId, permItem);
    Boolean hasPermission = hasEntityPermission(refEntityList);
    if ((!hasPermission.booleanValue()) && (showTips) && (view != null)) {
      view.showErrorNotification(genNoPermissionTips(entityNum, permItem));
    }
    return hasPermission.booleanValue();
  }

  public static boolean hasAttachmentOpPermission(String entityNum, String permItem, IFormView view, boolean showTips, String key, IClientViewProxy clientViewProxy)
  {
    return hasAttachmentOpPermission(null, entityNum, permItem, view, showTips, key, clientViewProxy);
  }

  public static boolean hasAttachmentOpPermission(String appId, String entityNum, String permItem, IFormView view, boolean showTips, String key, IClientViewProxy clientViewProxy)
  {
    return hasAttachmentOpPermission(appId, entityNum, null, permItem, view, showTips, key, clientViewProxy);
  }

  /**
   * Same as the overload without key and client proxy, but it also refreshes the client's cached
   * permission map when the new result differs from it.
   */
  public static boolean hasAttachmentOpPermission(String appId, String entityNum, Object billPkId, String permItem, IFormView view, boolean showTips, String key, IClientViewProxy clientViewProxy)
  {
    boolean isHasRight = getHasRightValue(view);

    if ((view != null) && (isHasRight)) {
      return true;
    }

    List refEntityList = genRefEntityList(appId, entityNum, billPkId, permItem);
    Boolean hasPermission = hasEntityPermission(refEntityList);
    if (view != null) {
      refreshPermission(view, permItem, hasPermission, entityNum, key);
    }
    if ((!hasPermission.booleanValue()) && (showTips) && (view != null)) {
      view.showErrorNotification(genNoPermissionTips(entityNum, permItem));
    }
    return hasPermission.booleanValue();
  }

  /**
   * Checks an operation on the stored file at the given URL-encoded path through
   * checkFilePremission, treating any exception it throws as denied. The root path "/" is always
   * allowed, and the client's permission map is refreshed for the given control key.
   */
  public static boolean hasAttachmentOpPermission(String entityNum, String permItem, IFormView view, String key, String path)
    throws Exception
  {
    boolean isHasRight = getHasRightValue(view);

    if (((view != null) && (isHasRight)) || ("/".equals(path))) {
      return true;
    }

    if (StringUtils.isNotBlank(path)) {
      // The path is URL-decoded as UTF-8 and normalized for the "attach" category before lookup,
      // so it matches the paths stored in the mapping table.
      path = FilePathUtil.dealPath(URLDecoder.decode(path, "UTF-8"), "attach");
    }
    Map param = new HashMap();
    param.put("path", path);
    param.put("entityNum", entityNum);
    param.put("permItem", permItem);
    boolean hasPermission = true;
    try {
      checkFilePremission(param);
    } catch (Exception e) {
      hasPermission = false;
    }

    if (view != null) {
      refreshPermission(view, permItem, Boolean.valueOf(hasPermission), entityNum, key);
    }

    if ((!hasPermission) && (view != null)) {
      view.showErrorNotification(genNoPermissionTips(entityNum, permItem));
    }
    return hasPermission;
  }

  // Re-queries and pushes all attachment permissions to the client when the cached value is outdated
  private static void refreshPermission(IFormView view, String permItem, Boolean currentPermission, String entityNum, String key)
  {
    long currUserId = RequestContext.get().getCurrUserId();

    IPageCache pageCache = view.getPageCache();
    // The page cache is read first, then the "attachmentPermission" custom parameter of the form
    // show parameter; with neither, nothing is refreshed.
    String oldPermissions = pageCache.get("attachmentPermission");

    if (StringUtils.isBlank(oldPermissions)) {
      Object attachmentPermissionObj = view.getFormShowParameter().getCustomParams().get("attachmentPermission");
      oldPermissions = attachmentPermissionObj != null ? String.valueOf(attachmentPermissionObj) : null;
    }

    if (StringUtils.isBlank(oldPermissions))
      return;
    HashMap oldPermissionMap = (HashMap)SerializationUtils.fromJsonString(oldPermissions, Map.class);

    // The cached map has the shape built by genResultMap, e.g.
    // {"upload":{"upload":true,"msg":null}}, so the item id is mapped to its key and that key is
    // looked up twice.
    if (!currentPermission.equals(((HashMap)oldPermissionMap.get(permItemMapping.get(permItem))).get(permItemMapping.get(permItem)))) {
      // This overload does not write the page cache, so later reads of "attachmentPermission" keep
      // the old map.
      Map resultMap = queryPermissionFromDB(Long.valueOf(currUserId), entityNum);
      IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
      clientViewProxy.invokeControlMethod(key, "setAttPermission", new Object[] { resultMap });
    }
  }

  /**
   * Checks all seven attachment items in one call and shapes the result for the client without
   * caching it.
   */
  private static Map<String, Object> queryPermissionFromDB(Long currUserId, String entityNum) {
    Set permissionCheckSet = genPermissionCheckSet();
    Map permissionMap = PermissionServiceHelper.checkMultiPermItemInfos(currUserId.longValue(), entityNum, permissionCheckSet);

    return genResultMap(entityNum, permissionMap);
  }

  private static Map<String, Object> queryPermissionFromDB(IPageCache pageCache, Long currUserId, String entityNum) {
    Set permissionCheckSet = genPermissionCheckSet();
    log.info("kd.bos.web.actions.utils.FilePremissionUtil.queryPermissionFromDB --- currUserId：" + currUserId + "，entityNum：" + entityNum + "，permissionCheckSet：" + permissionCheckSet);

    Map permissionMap = PermissionServiceHelper.checkMultiPermItemInfos(currUserId.longValue(), entityNum, permissionCheckSet);

    log.info("kd.bos.web.actions.utils.FilePremissionUtil.queryPermissionFromDB --- permissionResult：" + permissionMap);

    Map resultMap = genResultMap(entityNum, permissionMap);

    // Stores the serialized result so later queryPermissionFromCache and refreshPermission calls
    // on this page reuse it.
    pageCache.put("attachmentPermission", SerializationUtils.toJsonString(resultMap));

    return resultMap;
  }

  /**
   * Looks for the map first in the page cache, then in the form's custom parameters, and only then
   * queries the database, which also caches the result.
   */
  private static Map<String, Object> queryPermissionFromCache(IPageCache pageCache, Long currUserId, String entityNum, IFormView view) {
    String attachmentPermission = pageCache.get("attachmentPermission");
    if (org.apache.commons.lang3.StringUtils.isNotBlank(attachmentPermission)) {
      return SerializationUtils.fromJsonString(attachmentPermission, Map.class);
    }
    Object attachmentPermissionObj = view.getFormShowParameter().getCustomParams().get("attachmentPermission");
    attachmentPermission = attachmentPermissionObj != null ? String.valueOf(attachmentPermissionObj) : null;
    if (org.apache.commons.lang3.StringUtils.isNotBlank(attachmentPermission)) {
      return SerializationUtils.fromJsonString(attachmentPermission, Map.class);
    }
    return queryPermissionFromDB(pageCache, currUserId, entityNum);
  }

  /**
   * Holds the same seven item ids as permItemMapping, so every key in genResultMap gets a result.
   */
  private static Set<String> genPermissionCheckSet() {
    Set permissionCheckSet = new HashSet();
    permissionCheckSet.add("2NJ5SR4NUEJ=");
    permissionCheckSet.add("2NJ5VA7D2ONF");
    permissionCheckSet.add("2NJ5W8AA040D");
    permissionCheckSet.add("2NJ5XVVCMBCL");
    permissionCheckSet.add("2NJ5YJOIS+MJ");
    permissionCheckSet.add("2NJ5ZK67OB2T");
    permissionCheckSet.add("2NJ6+I0X0CJ8");
    return permissionCheckSet;
  }

  /**
   * Builds one entry per key, each a map of that key to the result plus a "msg" text used on the
   * client side.
   */
  private static Map<String, Object> genResultMap(String entityNum, Map<String, Boolean> permissionMap) {
    Map result = new HashMap();
    result.put("upload", genDetailResultMap(entityNum, permissionMap, "upload", "2NJ5SR4NUEJ="));
    result.put("preview", genDetailResultMap(entityNum, permissionMap, "preview", "2NJ5VA7D2ONF"));
    result.put("rename", genDetailResultMap(entityNum, permissionMap, "rename", "2NJ5W8AA040D"));
    result.put("download", genDetailResultMap(entityNum, permissionMap, "download", "2NJ5XVVCMBCL"));
    result.put("delete", genDetailResultMap(entityNum, permissionMap, "delete", "2NJ5YJOIS+MJ"));
    result.put("mark", genDetailResultMap(entityNum, permissionMap, "mark", "2NJ5ZK67OB2T"));
    result.put("attView", genDetailResultMap(entityNum, permissionMap, "attView", "2NJ6+I0X0CJ8"));
    return result;
  }

  /**
   * A message is built only when the item has a result and it is false. A missing result gives
   * null for both the value and the message.
   */
  private static Map<String, Object> genDetailResultMap(String entityNum, Map<String, Boolean> permResultMap, String permissionKey, String permItem) {
    String msg = null;
    Map detailMap = new HashMap();
    Boolean permResult = permResultMap.get(permItem);
    if ((StringUtils.isNotBlank(permResult)) && ((!permResult.booleanValue()))) {
      msg = genNoPermissionTips(entityNum, permItem);
      msg = genUploadMsg(entityNum, permResultMap, permissionKey, msg);
    }

    detailMap.put(permissionKey, permResult);
    detailMap.put("msg", msg);

    return detailMap;
  }

  /**
   * Uses a more specific message for two cases. Upload is denied together with attachment view,
   * and both items are configured on the entity. Or attachment view is denied while upload is
   * granted, so the message says attachment view is required for upload.
   */
  private static String genUploadMsg(String entityNum, Map<String, Boolean> permissionResultMap, String permissionKey, String msg)
  {
    if (("upload".equals(permissionKey)) && (isConfigurePermissions(entityNum, "2NJ6+I0X0CJ8")) && (isConfigurePermissions(entityNum, "2NJ5SR4NUEJ=")) && (!permissionResultMap.get("2NJ6+I0X0CJ8").booleanValue()) && (!permissionResultMap.get("2NJ5SR4NUEJ=").booleanValue())) {
      msg = genNoPermissionTipsForTwoPerms(entityNum, "2NJ5SR4NUEJ=", "2NJ6+I0X0CJ8");
    }

    if (("attView".equals(permissionKey)) && (permissionResultMap.get("2NJ5SR4NUEJ=").booleanValue())) {
      String displayName;
      try {
        displayName = EntityMetadataCache.getDataEntityType(entityNum).getDisplayName().getLocaleValue();
      } catch (Exception e) {
        log.error("kd.bos.web.actions.utils.FilePermissionUtil.genNoPermissionTips --- entityNum is error : " + e);
        displayName = "";
      }
      msg = String.format(ResManager.loadKDString("“附件查询”是“上传文件”操作的前置权限，您没有“%s”的“附件查询”操作的功能权限，因此无权进行上传文件操作。", "FilePremissionUtil_1", BOS_SVC_COMMON, new Object[0]), new Object[] { displayName });
    }

    return msg;
  }

  /**
   * Reads the items configured on the entity's metadata, which tells whether an item is defined
   * for this entity at all.
   */
  private static boolean isConfigurePermissions(String entityNum, String permissionItem) {
    Set permissionItemsSet = ServiceFactory.getService(MetadataService.class).loadPermissionItems(entityNum);
    return permissionItemsSet.contains(permissionItem);
  }

  /**
   * Builds a one-entry list for hasEntityPermission. appId and billPkId are only added when not
   * blank, so a missing bill id skips data rules.
   */
  private static List<Map<String, Object>> genRefEntityList(String appId, String entityNum, Object billPkId, String permItem)
  {
    List refEntityList = new ArrayList();
    Map param = new HashMap();
    if (StringUtils.isNotBlank(appId)) {
      param.put("appId", appId);
    }
    if (StringUtils.isNotBlank(billPkId)) {
      param.put("billPkId", billPkId);
    }
    param.put("entityNum", entityNum);
    param.put("permItem", permItem);

    refEntityList.add(param);
    return refEntityList;
  }

  /**
   * Entry upload views open as child pages, so the workflow source is read from the parent page.
   * Other views use their own page, and a null view counts as having the right.
   */
  public static boolean getHasRightValue(IFormView view) {
    boolean isHasRight = true;
    if (view != null) {
      if (isEntryView(view))
        isHasRight = tryGetHasRightValue(view.getFormShowParameter().getParentPageId()).booleanValue();
      else {
        isHasRight = tryGetHasRightValue(view.getPageId()).booleanValue();
      }
    }
    return isHasRight;
  }

  /**
   * An entry view is one whose data entity is one of the two attachment upload forms named by the
   * constants.
   */
  private static boolean isEntryView(IFormView view) {
    boolean flag = false;
    String entityNum = view.getModel().getDataEntity().getDataEntityType().getName();
    if ((ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityNum)) || (ATT_FIELD_MOB.equals(entityNum)))
    {
      flag = true;
    }
    return flag;
  }

  /**
   * Returns the item itself when it is configured on the entity or the entity is blank. Otherwise
   * download and preview map to one fallback item, upload and delete map to another, and any other
   * item is returned as given.
   */
  @Deprecated
  public static String getPermissionItem(String entityNum, String permissionItem)
  {
    if (StringUtils.isBlank(entityNum)) {
      return permissionItem;
    }
    Set permissionItemsSet = ServiceFactory.getService(MetadataService.class).loadPermissionItems(entityNum);
    if (permissionItemsSet.contains(permissionItem)) {
      return permissionItem;
    }
    if ((permissionItem.equals("2NJ5XVVCMBCL")) || (permissionItem.equals("2NJ5VA7D2ONF"))) {
      return "47150e89000000ac";
    }
    if ((permissionItem.equals("2NJ5SR4NUEJ=")) || (permissionItem.equals("2NJ5YJOIS+MJ"))) {
      return "4715a0df000000ac";
    }
    return permissionItem;
  }

  /**
   * Checks a temporary or print file download for the "id" request parameter and throws
   * KDException when denied. It does nothing when isCheck is false, when checking is off, or when
   * the page has the workflow bypass.
   */
  public static void checkTempFile(HttpServletRequest request, boolean isCheck) {
    if (!isCheck)
      return;
    boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class
      .getSimpleName(), "checkFilePermission", new Object[0])));
    if (!checkFilePermission) {
      return;
    }
    if (tryGetHasRightValue(request).booleanValue()) {
      return;
    }
    String id = request.getParameter("id");
    // The attachment check entry is read first, then the report entry. When neither holds a
    // non-empty map, the print entry is used.
    String value = cache.get(ATTACHMENT_CHECKID + id);
    if (StringUtils.isBlank(value)) {
      value = cache.get(REPORT_CHECKID + id);
    }

    Map refEntityMap = null;
    if (StringUtils.isNotBlank(value)) {
      refEntityMap = SerializationUtils.fromJsonString(value, Map.class);
    }
    if (!(CollectionUtils.isEmpty(refEntityMap))) {
      List refEntityList = new ArrayList(1);
      refEntityList.add(refEntityMap);
      if (!(hasTempPermission(refEntityList).booleanValue()))
      {
        throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "TempFileCheckServiceImpl_0", "bos-mservice-form", new Object[0])), new Object[0]);
      }
    } else {
      // A missing print entry gives a blank value, which hasPermission allows.
      value = cache.get(PRINT_CHECKID + id);
      if (!(hasPermission(value).booleanValue()))
      {
        throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "TempFileCheckServiceImpl_0", "bos-mservice-form", new Object[0])), new Object[0]);
      }
    }
  }

  /**
   * Like hasEntityPermission but in temp-download mode, so each entry's permissionItemId decides
   * the item, with download as the default.
   */
  private static Boolean hasTempPermission(List<Map<String, Object>> refEntityList) {
    Boolean hasPermission = Boolean.valueOf(false);
    long curUserId = RequestContext.get().getCurrUserId();

    if (refEntityList.size() == 0) {
      hasPermission = Boolean.TRUE;
    }
    Object entityNumObj = refEntityList.get(0).get("entityNum");
    Object permItemObj = refEntityList.get(0).get("permItem");
    String permItem = null; String entityNum = null;
    if (permItemObj instanceof String) {
      permItem = (String)permItemObj;
    }
    if (entityNumObj instanceof String) {
      entityNum = (String)entityNumObj;
    }
    if (curUserId == -1L) {
      return checkWhenNoUserId(entityNum, permItem);
    }
    log.info("begin check --- curUserId : " + curUserId + " ; attRefEntityKeyList : " + SerializationUtils.toJsonString(refEntityList));

    hasPermission = doCheckPermission(refEntityList, curUserId, hasPermission, true);

    log.info("hasPermission : " + hasPermission + " ; curUserId : " + curUserId);
    return hasPermission;
  }

  // The print check value is either a JSON config or just the id of the user who created the file
  private static Boolean hasPermission(String content) {
    // Nothing cached for the print id means the file is not restricted.
    if (StringUtils.isBlank(content)) {
      return Boolean.TRUE;
    }
    Map config = null;
    String curUserId = RequestContext.get().getUserId();
    try {
      // When the content is not JSON, it is compared directly with the current user id, ignoring
      // case.
      config = SerializationUtils.fromJsonString(content, Map.class);
    }
    catch (Exception e) {
      log.error("验签转换Map失败,可能是只有用户id。", e);
      if (!(StringUtils.equalsIgnoreCase(curUserId, content))) {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    }

    // Only the user who created the file passes; a config without userId compares the text "null"
    // with the current id.
    String userId = String.valueOf(config.get("userId"));
    if (!(StringUtils.equalsIgnoreCase(curUserId, userId)))
    {
      return Boolean.FALSE;
    }

    // Beyond the owner match, the form permission check only applies when the temp-file checking
    // switch is on.
    boolean checkTempFilePermission = Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class
      .getSimpleName(), "checkTempFilePermission", new Object[0])));
    if (!checkTempFilePermission) {
      return Boolean.TRUE;
    }
    Boolean hasPermission = Boolean.TRUE;
    Object formIdObj = config.get("formId");
    Object appIdObj = config.get("appId");
    // Without a formId in the config, the owner match alone grants access. The application id
    // comes from the config or, failing that, from the form number.
    if (formIdObj != null) {
      String formId = (String)formIdObj;
      String appId = null;
      if (appIdObj == null) {
        appId = BizAppServiceHelp.getAppIdByFormNum(formId);
      }
      else {
        appId = (String)appIdObj;
      }
      PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
      hasPermission = permissionService.checkPermission(Long.parseLong(userId), appId, formId, "4730fc9e000000ac");
    }

    return hasPermission;
  }

  /**
   * Returns "" when the user may preview images of the entity or the entity number is blank, and a
   * localized refusal message otherwise.
   */
  public static String checkImagePermission(String entityNumber)
  {
    if (StringUtils.isBlank(entityNumber)) {
      return "";
    }
    long curUserId = RequestContext.get().getCurrUserId();

    // Anonymous users go through the guest-access rules of checkWhenNoUserId using the preview
    // item.
    if (curUserId == -1L) {
      Boolean pass = checkWhenNoUserId(entityNumber, CHECKIMGPREVIEWPERM);
      return pass.booleanValue() ? "" : getNoPermissionMsg(entityNumber);
    }
    Set permSet = new HashSet();
    permSet.add(CHECKIMGPREVIEWPERM);

    // A missing result for the item makes the unboxing throw here.
    Map permMap = PermissionServiceHelper.checkMultiPermItemInfos(curUserId, entityNumber, permSet);
    if (!((Boolean)permMap.get(CHECKIMGPREVIEWPERM)).booleanValue()) {
      return getNoPermissionMsg(entityNumber);
    }

    return "";
  }

  /**
   * Uses the generic message when the entity's display name cannot be loaded or is blank, and
   * otherwise names the entity in it.
   */
  private static String getNoPermissionMsg(String entityNumber)
  {
    String localeValue = "";
    try {
      MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
      localeValue = dataEntityType.getDisplayName().getLocaleValue();
    } catch (Exception e) {
      log.error(e);
    }
    String errMsg = ResManager.loadKDString("您没有“预览图片”操作的功能权限。", "FilePremissionUtil_2", BOS_SVC_COMMON, new Object[0]);

    if (StringUtils.isNotBlank(localeValue)) {
      errMsg = String.format(ResManager.loadKDString("您没有“%s”的“预览图片”操作的功能权限。", "FilePremissionUtil_3", BOS_SVC_COMMON, new Object[0]), new Object[] { localeValue });
    }

    return errMsg;
  }
}
