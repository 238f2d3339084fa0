// Stand-in for the host platform's business-app helper, over rows: apps are bos_devportal_bizapp
// (number, name, masterid, bizcloud), clouds bos_devportal_bizcloud (number, name), forms
// bos_formmeta (number, appid = the app's id).
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        for (DynamicObject form : QueryServiceHelper.query("bos_formmeta", "appid",
                new QFilter[]{new QFilter("number", "=", formNum)})) {
            return form.getString("appid");
        }
        return null;
    }

    public static String getAppNumByAppId(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return app == null ? null : app.getString("number");
    }

    /**
     * The runtime tree: a root whose children are the clouds (null ids: all; else only the one
     * given); at level "app" each cloud's children are its apps (or the one app given), else null.
     */
    public static Object getRuntimeSubsysTree(String cloudId, String appId, String rootId, String level) {
        TreeNode root = new TreeNode(null, rootId == null ? "root" : rootId, "");
        List<TreeNode> clouds = new ArrayList<>();
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", "id, name",
                cloudId == null ? null : new QFilter[]{new QFilter("id", "=", cloudId)})) {
            TreeNode cloudNode = new TreeNode(root.getId(), cloud.getString("id"), cloud.getString("name"));
            if ("app".equals(level)) {
                QFilter inCloud = new QFilter("bizcloud", "=", cloud.get("id"));
                List<TreeNode> apps = new ArrayList<>();
                for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id, name",
                        new QFilter[]{appId == null ? inCloud : inCloud.and(new QFilter("id", "=", appId))})) {
                    apps.add(new TreeNode(cloudNode.getId(), app.getString("id"), app.getString("name")));
                }
                cloudNode.setChildren(apps.isEmpty() ? null : apps);
            }
            clouds.add(cloudNode);
        }
        root.setChildren(clouds);
        return root;
    }
}
