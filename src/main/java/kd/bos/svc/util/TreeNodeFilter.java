/*
 * Hides disabled clouds and apps, and apps outside the current user's admin range, from app tree
 * nodes and from queries on app fields. The disabled ids and the admin range are read once in the
 * constructor and kept as a snapshot for the life of the instance. Nothing is filtered unless the
 * SVC_IS_USE_NEW_APP_INFO custom parameter is true, which is its default. The typed constructor
 * loads only cloud data or only app data, so the sets it leaves null simply disable their checks.
 */
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class TreeNodeFilter {

    /**
     * Null when not loaded, which is treated as no disabled apps.
     */
    private Set<String> disabledAppIds;

    private Set<String> disabledCloudIds;

    /**
     * Null when not loaded; null or needAdminAppRange() false means no admin-range restriction.
     */
    private AdminAppResult adminAppResult;

    /**
     * Fixed at construction; when false, every filter method passes its input through unchanged.
     */
    private boolean isNeedFilter;

    public TreeNodeFilter() {
        // The parameter is read once here, so later changes are not seen by this instance.
        isNeedFilter = isUseNewAppInfo();
        if (isNeedFilter) {
            disabledAppIds = ManageServiceHelper.getDisabledAppIds();
            disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
            adminAppResult = PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId());
        }
    }

    /**
     * ONLY_CLOUD loads only the disabled cloud ids, and ONLY_APP loads the disabled app ids and
     * the admin range. Any other value, including null, throws, but only when filtering is on.
     */
    public TreeNodeFilter(FilterTypeEnum filterType) {
        isNeedFilter = isUseNewAppInfo();
        if (isNeedFilter) {
            if (FilterTypeEnum.ONLY_CLOUD == filterType) {
                disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
            } else if (FilterTypeEnum.ONLY_APP == filterType) {
                disabledAppIds = ManageServiceHelper.getDisabledAppIds();
                adminAppResult = PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId());
            } else {
                throw new KDException(new ErrorCode("TreeNodeFilterTypeError", "filterType is error"));
            }
        }
    }

    /**
     * Returns null when no restriction applies, so callers must skip adding it.
     */
    public QFilter getAppFilter(String appFieldKey) {
        if (!isNeedFilter) {
            return null;
        }
        // For an app admin, the allowed set is the admin apps minus the disabled ones, plus their
        // extension apps.
        if (adminAppResult != null && adminAppResult.needAdminAppRange()) {
            Set<String> appIds = new HashSet<>(adminAppResult.getAppIds());
            if (CollectionUtils.isNotEmpty(disabledAppIds)) {
                appIds.removeAll(disabledAppIds);
            }
            // 无任何应用管理范围，返回：只显示空的数据
            if (CollectionUtils.isEmpty(appIds)) {
                return new QFilter(null, "is not null", null);
            }
            if (CollectionUtils.isNotEmpty(appIds)) {
                // Apps whose masterid is an allowed id are added, so extension apps follow their
                // base app.
                Set<String> extendAppIds = getExtendAppIds(appIds);
                appIds.addAll(extendAppIds);
                return new QFilter(appFieldKey, "in", appIds);
            }
        } else {
            // For other users, disabled apps and their extension apps are excluded; with no
            // disabled apps there is no filter.
            Set<String> notInAppIds = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(disabledAppIds)) {
                notInAppIds.addAll(disabledAppIds);
            }
            if (CollectionUtils.isNotEmpty(notInAppIds)) {
                Set<String> extendAppIds = getExtendAppIds(notInAppIds);
                notInAppIds.addAll(extendAppIds);
                return new QFilter(appFieldKey, "not in", notInAppIds);
            }
        }
        return null;
    }

    /**
     * Queries bos_devportal_bizapp for rows whose masterid is one of the given ids and returns
     * their ids, skipping blank ones; the set is empty when no rows match.
     */
    private Set<String> getExtendAppIds(Set<String> bizAppIds) {
        // 根据应用主数据id 查新应用的id
        String selectFields = "id";
        QFilter[] filters = {
                new QFilter("masterid", "in", bizAppIds),
        };
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_devportal_bizapp", selectFields, filters);
        Set<String> extendAppIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String id = dynamicObject.getString("id");
                if (StringUtils.isNotBlank(id)) {
                    extendAppIds.add(id);
                }
            }
        }
        return extendAppIds;
    }

    public List<TreeNode> filterCloudTreeNode(List<TreeNode> clouds) {
        return filterCloudTreeNode(clouds, false);
    }

    /**
     * Returns a new list, but with includeAppNode the kept cloud nodes get their children replaced
     * in place. Clouds left with no visible apps are dropped.
     */
    public List<TreeNode> filterCloudTreeNode(List<TreeNode> clouds, boolean includeAppNode) {
        List<TreeNode> filterClouds = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(clouds)) {
            return filterClouds;
        }
        if (!isNeedFilter) {
            filterClouds.addAll(clouds);
            return filterClouds;
        }
        for (TreeNode cloud : clouds) {
            String id = cloud.getId();
            // When disabledCloudIds was not loaded, as under ONLY_APP, no cloud is removed here.
            if (CollectionUtils.isNotEmpty(disabledCloudIds) && disabledCloudIds.contains(id)) {
                continue;
            }
            if (includeAppNode) {
                List<TreeNode> appTreeNode = filterAppTreeNode(cloud.getChildren());
                if (CollectionUtils.isEmpty(appTreeNode)) {
                    continue;
                }
                // 设置子应用
                cloud.setChildren(appTreeNode);
            }
            filterClouds.add(cloud);
        }
        return filterClouds;
    }

    /**
     * Returns false when filtering is off or the id is blank.
     */
    public boolean isDisableCloud(String cloudId) {
        if (!isNeedFilter || StringUtils.isBlank(cloudId)) {
            return false;
        }
        return CollectionUtils.isNotEmpty(disabledCloudIds) && disabledCloudIds.contains(cloudId);
    }

    public List<TreeNode> getCloudNodes() {
        // Loads the cloud-level runtime tree and clears every cloud's children, so the returned
        // nodes carry empty child lists.
        TreeNode root = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "cloud");
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds == null) {
            return new ArrayList<>();
        }
        for (TreeNode cloud : clouds) {
            cloud.setChildren(new ArrayList<>());
        }
        return filterCloudTreeNode(clouds);
    }

    public List<TreeNode> getCloudNodesIncludeAppNodes() {
        // Loads the app-level tree; null child lists become empty lists, so clouds without apps
        // are dropped by the filter.
        TreeNode root = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "app");
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds == null) {
            return new ArrayList<>();
        }
        for (TreeNode cloud : clouds) {
            if (cloud.getChildren() == null) {
                cloud.setChildren(new ArrayList<>());
            }
        }
        return filterCloudTreeNode(clouds, true);
    }

    public List<TreeNode> filterAppTreeNode(List<TreeNode> apps) {
        List<TreeNode> filterApps = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(apps)) {
            return filterApps;
        }
        if (!isNeedFilter) {
            filterApps.addAll(apps);
            return filterApps;
        }
        // 应用管理员需要过滤
        Set<String> adminApps = null;
        // adminApps stays null when there is no admin range, so only the disabled check applies.
        if (adminAppResult != null && adminAppResult.needAdminAppRange()) {
            adminApps = new HashSet<>(adminAppResult.getAppIds());
        }
        for (TreeNode app : apps) {
            String id = app.getId();
            // 停用的应用不展示
            if ((CollectionUtils.isNotEmpty(disabledAppIds) && disabledAppIds.contains(id)) ||
                    (adminApps != null && !adminApps.contains(id))) {
                // 停用应用 或者 应用管理员管理范围外的应用，都要过滤掉
                continue;
            }
            filterApps.add(app);
        }
        return filterApps;
    }

    /**
     * An app counts as disabled when it is disabled, or when the user has an admin range that does
     * not include it.
     */
    public boolean isDisableApp(String appId) {
        if (!isNeedFilter || StringUtils.isBlank(appId)) {
            return false;
        }
        // 停用的应用
        return (CollectionUtils.isNotEmpty(disabledAppIds) && disabledAppIds.contains(appId)) ||
                // 应用管理员，不是管理范围，那么也是无效应用
                (adminAppResult != null && adminAppResult.needAdminAppRange() && !adminAppResult.getAppIds().contains(appId));
    }

    public static void addF7AdminFilter(FormShowParameter parameter) {
        if (!isUseNewAppInfo()) {
            return;
        }
        // Does nothing when the new app info is off; how isAdminCtrl is read is decided by the
        // form that receives it.
        parameter.setCustomParam("isAdminCtrl", true);
    }

    private static boolean isUseNewAppInfo() {
        // 默认新应用列表
        Map<String, String> customParameter = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        // A missing parameter defaults to "true"; any stored value other than "true", ignoring
        // case, turns filtering off.
        return Boolean.parseBoolean(customParameter.getOrDefault("SVC_IS_USE_NEW_APP_INFO", "true"));
    }

    public enum FilterTypeEnum {
        /**
         * 过滤应用
         */
        ONLY_APP,
        /**
         * 过滤云
         */
        ONLY_CLOUD
    }

}
