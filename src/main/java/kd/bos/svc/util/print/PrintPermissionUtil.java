/*
 * Decides whether the current user may access a print result and keeps a short-lived, per-user
 * cache of resource ids already granted. setMetaRcPermission stores ids under an account- and
 * user-scoped key, and checkMetaRcPermission reads them back. checkPermission runs a chain of
 * early exits before asking the form's app to check the permission item.
 */
package kd.bos.svc.util.print;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.form.FormService;
import kd.bos.service.ServiceFactory;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.web.DispatchServiceHelper;

/**
 * 打印权限缓存
 *
 */
public class PrintPermissionUtil {
	private static final DistributeSessionlessCache distributeCache = AclAdapter.getCacheService().getDistributeSessionlessCache("CachePrtPermission");

	private static final Log log = LogFactory.getLog(PrintPermissionUtil.class);

	/**
	 * Marker stored for each granted id and compared on lookup.
	 */
	private static String RC_PERMISSION_V = "1";

	/**
	 * Scoped by CacheKeyUtil.getAcctId() and then the key; an account id of 9 with user 42 gives
	 * '9_PRT_PERMI_42'.
	 */
	private static String genCacheKey(String key) {
		return CacheKeyUtil.getAcctId() + "_PRT_PERMI_" + key;
	}

	private static String getUserCacheKey() {
		return genCacheKey(RequestContext.get().getCurrUserId() + "");
	}

	public static void setMetaRcPermission(List<String> rcIds) {
		// Null or empty lists leave the cache untouched; otherwise every id is marked as a field
		// of one map under the user's key for 3 minutes.
		if (rcIds != null && !rcIds.isEmpty()) {
			Map<String, String> rcPermissions = new HashMap<>(4);
			for (String rcId : rcIds) {
				rcPermissions.put(rcId, RC_PERMISSION_V);
			}
			distributeCache.put(getUserCacheKey(), rcPermissions, 3, TimeUnit.MINUTES);
		}
	}

	public static boolean checkMetaRcPermission(String rcId) {
		String cacheKey = getUserCacheKey();
		String cacheData = distributeCache.get(cacheKey, rcId);
		// A missing entry, including one past its 3 minutes, means no permission.
		if (cacheData == null) {
			return false;
		}
		return RC_PERMISSION_V.equals(cacheData);
	}

	/**
	 * 打印结果权限校验
	 * @param isMobile
	 * @param prtResult
	 * @return
	 */
	public static boolean checkPermission(boolean isMobile, PrtTaskResult prtResult) {
		// Mobile requests skip every check.
		if (isMobile) {
			return true;
		}

		String userId = prtResult.getUserId();
		String formId = prtResult.getFormId();
		String appId = prtResult.getAppId();

		//移动端无需校验 打印只能打印自己的
		if (!StringUtils.equals(userId, String.valueOf(RequestContext.get().getCurrUserId()))) {
			log.info("curUserId:" + RequestContext.get().getCurrUserId() + "------" + "userId:" + userId);
			return false;
		}

		// A temporary result with no appId has nothing to check against, so it is allowed.
		if (prtResult.isTemp() && StringUtils.isBlank(appId)) { //临时的而且没有权限信息
			return true;
		}

		Map<String, String> extMap = prtResult.getExtMap();
		// Setting skipCheckPerm to true in extMap opts out, and a result without a permId is
		// allowed.
		if ("true".equals(extMap.get("skipCheckPerm"))) {
			return true;
		}

		String permissionItem = extMap.get("permId");
		if (StringUtils.isBlank(permissionItem)) {
			return true;
		}

		String checkRightAppId = extMap.get("checkRightAppId");
		// A non-blank checkRightAppId replaces the app in which the right is checked.
		if (StringUtils.isNotBlank(checkRightAppId) && !checkRightAppId.equals(appId)) {
			appId = checkRightAppId;
		}

		IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
		boolean checkTempFilePermission = service.checkFilePermission();
		// When the attachment service reports file permission checks turned off, everything after
		// the owner check is allowed.
		if (!checkTempFilePermission) {
			return true;
		}

		if (StringUtils.isNotBlank(formId)) {
			FormService formService = ServiceFactory.getService(FormService.class);
			// The form's own app routes the call, falling back to bos when it is unknown, and
			// fills in appId when none was given.
			String routeAppId = formService.getAppId(formId);
			if (StringUtils.isBlank(appId)) {
				appId = routeAppId;//默认用表单所属应用id
			}
			if (StringUtils.isBlank(routeAppId)) {
				routeAppId = "bos";
			}
			// userId must parse as a long; any reply that is not a Boolean counts as a denial.
			Object hasPermission = DispatchServiceHelper.invokeBOSServiceByAppId(routeAppId, "PermissionService", "checkPermission", new Object[]{Long.parseLong(userId), appId, formId, permissionItem});
			if (hasPermission instanceof Boolean) {
				return ((Boolean) hasPermission).booleanValue();
			}
			return false;
		}
		// Without a formId there is nothing to check, so access is allowed.
		return true;
	}
}
