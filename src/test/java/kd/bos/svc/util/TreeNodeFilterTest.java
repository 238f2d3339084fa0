/*
 * Tests TreeNodeFilter, which hides disabled clouds and apps in the developer-portal tree and
 * limits app administrators to the apps in their admin range. A static block saves clouds and apps
 * under a unique prefix. Each test sets the current user, with an optional perm_adminrange row,
 * before it builds a filter. Results are narrowed to the prefix, so other stored rows do not
 * change the sets.
 */
package kd.bos.svc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TreeNodeFilterTest {
    /**
     * A nanoTime prefix and user id keep each run's rows apart.
     */
    private static final String P = "t44" + System.nanoTime();
    private static final long USER = System.nanoTime();

    static {
        // c2 is disabled. a1 (enabled) and a2 (disabled) belong to c1, a3 belongs to c2, and
        // disabled a4 is c3's only app. a1x has no cloud and takes a1 as its masterid.
        row("bos_devportal_bizcloud", P + "c1", null, null, false);
        row("bos_devportal_bizcloud", P + "c2", null, null, true);
        row("bos_devportal_bizcloud", P + "c3", null, null, false);
        row("bos_devportal_bizapp", P + "a1", P + "c1", null, false);
        row("bos_devportal_bizapp", P + "a2", P + "c1", null, true);
        row("bos_devportal_bizapp", P + "a3", P + "c2", null, false);
        row("bos_devportal_bizapp", P + "a4", P + "c3", null, true);
        row("bos_devportal_bizapp", P + "a1x", null, P + "a1", false);
    }

    private static void row(String entity, String id, String cloud, String master, boolean disabled) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        row.set("bizcloud", cloud);
        row.set("masterid", master);
        row.set("disabled", disabled);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * A null adminApps saves no admin range; an empty string saves an empty range.
     */
    private static void asUser(long userId, String adminApps) {
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(userId);
        RequestContext.set(ctx);
        if (adminApps != null) {
            DynamicObject range = BusinessDataServiceHelper.newDynamicObject("perm_adminrange");
            range.set("user", userId);
            range.set("appids", adminApps);
            SaveServiceHelper.save(new DynamicObject[]{range});
        }
    }

    private static Set<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).filter(id -> id.startsWith(P)).collect(Collectors.toSet());
    }

    private static Set<String> appsPassing(QFilter filter) {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[]{filter}).stream()
                .map(r -> r.getString("id")).filter(id -> id.startsWith(P)).collect(Collectors.toSet());
    }

    private static TreeNode node(String id) {
        return new TreeNode(null, P + id, id);
    }

    @Test
    void disabledCloudsAndAppsAreHidden() {
        asUser(USER, null);
        TreeNodeFilter filter = new TreeNodeFilter();
        assertTrue(filter.isDisableCloud(P + "c2"));
        assertFalse(filter.isDisableCloud(P + "c1") || filter.isDisableCloud(""));
        assertTrue(filter.isDisableApp(P + "a2"));
        assertFalse(filter.isDisableApp(P + "a1"));
        // Only clouds with a visible app are listed: c1 with child a1. c2 is disabled, c3's only
        // app is disabled, and a1x has no cloud.
        List<TreeNode> withApps = filter.getCloudNodesIncludeAppNodes();
        assertEquals(Set.of(P + "c1"), ids(withApps));
        assertEquals(Set.of(P + "a1"), ids(withApps.stream().filter(c -> c.getId().equals(P + "c1")).findFirst().get().getChildren()));
        // getCloudNodes drops only disabled clouds, so c3 stays.
        assertEquals(Set.of(P + "c1", P + "c3"), ids(filter.getCloudNodes()));
        assertEquals(Set.of(P + "c1"), ids(TreeNodeLoadUtil.queryFilteredNodes()));
        // The app filter drops disabled a2 and a4 but keeps a3 inside disabled c2, and a1x.
        assertEquals(Set.of(P + "a1", P + "a1x", P + "a3"), appsPassing(filter.getAppFilter("id")));
        FormShowParameter param = new FormShowParameter();
        TreeNodeFilter.addF7AdminFilter(param);
        assertEquals(true, param.getCustomParam("isAdminCtrl"));
    }

    @Test
    void appAdminSeesOnlyAppsInRange() {
        asUser(USER + 1, P + "a1," + P + "a2");
        TreeNodeFilter filter = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP);
        // With range a1,a2, a1x passes through its master a1, while a2 stays out because it is
        // disabled.
        assertEquals(Set.of(P + "a1", P + "a1x"), appsPassing(filter.getAppFilter("id")));
        // a3 lies outside the range, so it is filtered out and also reported as disabled.
        assertEquals(Set.of(P + "a1"), ids(filter.filterAppTreeNode(List.of(node("a1"), node("a2"), node("a3")))));
        assertTrue(filter.isDisableApp(P + "a3"));
        // Under ONLY_APP, filterCloudTreeNode keeps disabled cloud c2.
        assertEquals(Set.of(P + "c2"), ids(filter.filterCloudTreeNode(List.of(node("c2")))));

        asUser(USER + 2, "");
        // An empty range passes no apps, and a range holding only a disabled app passes none
        // either.
        assertEquals(Set.of(), appsPassing(new TreeNodeFilter().getAppFilter("id")));
        asUser(USER + 3, P + "a2");
        assertEquals(Set.of(), appsPassing(new TreeNodeFilter().getAppFilter("id")));
        // With the new-app-info switch at its default, a null filter type throws.
        assertThrows(KDException.class, () -> new TreeNodeFilter(null));
    }

    @Test
    void nothingIsFilteredWhenNewAppInfoIsOff() {
        asUser(USER + 4, P + "a1");
        // Storing SVC_IS_USE_NEW_APP_INFO as false turns the filtering off; the row is deleted in
        // finally.
        DynamicObject off = BusinessDataServiceHelper.newDynamicObject("bos_customparam");
        off.set("number", "SVC_IS_USE_NEW_APP_INFO");
        off.set("value", "false");
        Object pk = SaveServiceHelper.save(new DynamicObject[]{off})[0];
        try {
            TreeNodeFilter filter = new TreeNodeFilter(null);
            // With the switch off there is no app filter, no app counts as disabled, every node is
            // kept and no isAdminCtrl flag is set.
            assertNull(filter.getAppFilter("id"));
            assertFalse(filter.isDisableApp(P + "a2"));
            assertEquals(Set.of(P + "a2", P + "a3"), ids(filter.filterAppTreeNode(List.of(node("a2"), node("a3")))));
            FormShowParameter param = new FormShowParameter();
            TreeNodeFilter.addF7AdminFilter(param);
            assertNull(param.getCustomParam("isAdminCtrl"));
        } finally {
            DeleteServiceHelper.delete("bos_customparam", new QFilter[]{new QFilter("id", "=", pk)});
        }
    }
}
