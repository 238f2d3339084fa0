/*
 * Covers PrintPermissionUtil's per-user cache of metadata resource ids and the chain of checks in
 * checkPermission over a PrtTaskResult. The helpers install a new user per context call, save rows
 * into bos_formmeta and perm_funcperm, and build results whose ext map is filled from alternating
 * key and value strings. The later checks depend on the rows seeded in the middle of the second
 * test.
 */
package kd.bos.svc.util.print;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.mservice.attachment.AttachmentServiceStandIn;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PrintPermissionUtilTest {

    /**
     * Each call generates a new user id, so a repeated call looks like a different user to
     * per-user caches.
     */
    private static long context(String accountId) {
        RequestContext ctx = new RequestContext();
        long userId = ID.genLongId();
        ctx.setCurrUserId(userId);
        ctx.setAccountId(accountId);
        RequestContext.set(ctx);
        return userId;
    }

    /**
     * fieldValues alternates field name and value, one saved row per call.
     */
    private static void seed(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /**
     * ext is read in key/value pairs the same way; the user id is stored as a string.
     */
    private static PrtTaskResult result(Object userId, boolean temp, String appId, String formId, String... ext) {
        PrtTaskResult result = new PrtTaskResult();
        result.setUserId(String.valueOf(userId));
        result.setTemp(temp);
        result.setAppId(appId);
        result.setFormId(formId);
        for (int i = 0; i < ext.length; i += 2) {
            result.getExtMap().put(ext[i], ext[i + 1]);
        }
        return result;
    }

    @Test
    void metaResourcePermissionIsCachedPerUser() {
        context("h4acct");
        PrintPermissionUtil.setMetaRcPermission(List.of("rc1", "rc2"));
        assertTrue(PrintPermissionUtil.checkMetaRcPermission("rc2"));
        assertFalse(PrintPermissionUtil.checkMetaRcPermission("rc3"));
        // A new user in the same account no longer sees rc1, so the cached list belonged to the
        // previous user only.
        context("h4acct");
        assertFalse(PrintPermissionUtil.checkMetaRcPermission("rc1"));
    }

    @Test
    void checkPermissionFollowsItsChain() {
        long userId = context("h4acct");
        String formId = "h4form" + userId;
        // As asserted: the true flag passes even for another owner, a different owner fails, a
        // temporary result passes, skipCheckPerm "true" passes, and a result with no permId
        // passes.
        assertTrue(PrintPermissionUtil.checkPermission(true, result(1, false, "app", formId, "permId", "p1")));
        assertFalse(PrintPermissionUtil.checkPermission(false, result(userId + 1, false, "app", formId, "permId", "p1")));
        assertTrue(PrintPermissionUtil.checkPermission(false, result(userId, true, "", formId, "permId", "p1")));
        assertTrue(PrintPermissionUtil.checkPermission(false, result(userId, false, "app", formId, "permId", "p1", "skipCheckPerm", "true")));
        assertTrue(PrintPermissionUtil.checkPermission(false, result(userId, false, "app", formId)));

        seed("bos_formmeta", "number", formId, "appid", "appF");
        seed("perm_funcperm", "user", userId, "entitynum", formId, "permitem", "p1", "appid", "appF");
        // The function permission is seeded under appF, so a result asking to check rights against
        // appG is refused until checkFilePermission is switched off; finally restores the switch
        // for later tests.
        PrtTaskResult other = result(userId, false, null, formId, "permId", "p1", "checkRightAppId", "appG");
        assertFalse(PrintPermissionUtil.checkPermission(false, other));
        AttachmentServiceStandIn.setSwitch("checkFilePermission", false);
        try {
            assertTrue(PrintPermissionUtil.checkPermission(false, other));
        } finally {
            AttachmentServiceStandIn.setSwitch("checkFilePermission", true);
        }
        // Without checkRightAppId the seeded grant for p1 is found, while p2 has no matching row.
        assertTrue(PrintPermissionUtil.checkPermission(false, result(userId, false, null, formId, "permId", "p1")));
        assertFalse(PrintPermissionUtil.checkPermission(false, result(userId, false, null, formId, "permId", "p2")));
    }
}
