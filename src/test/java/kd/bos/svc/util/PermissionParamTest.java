/*
 * Tests that PermissionParam creates attachment ids and caches a parameter map under each one, and
 * that the map can be read, updated and removed. genAttacId picks the permission item from the log
 * entity, or takes one passed in, and rejects other entities. The second test checks the tenant
 * property that decides whether import and export files are cleared.
 */
package kd.bos.svc.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.mservice.attachment.DisposableUrlParam;

class PermissionParamTest {

    @Test
    void idsCacheTheirPermissionParameters() {
        String importId = PermissionParam.genAttacId("app1", "bill1", "bos_importlog", 5L, "xlsx");
        // An id is a fixed prefix followed by 32 lowercase hex characters.
        assertTrue(importId.matches("AttachId[0-9a-f]{32}"), importId);
        Map<String, Object> imported = PermissionParam.getPermissionParam(importId);
        assertEquals("4730fc9f000003ae", imported.get("permItem"));
        assertEquals("bos_importlog", imported.get("logEntityNum"));
        assertEquals(5, imported.get("logPkId"));
        // The cached map for an import id records the log entity, the primary key and a count of
        // 3.
        assertEquals(3, imported.get("count"));
        String exportId = PermissionParam.genAttacId("app1", "bill1", "bos_exportlog", 6L, "xlsx");
        assertEquals("4730fc9f000004ae", PermissionParam.getPermissionParam(exportId).get("permItem"));
        // An explicit permission item overrides the entity-based choice and lets "other_log"
        // through; "bos_other" without one throws.
        String permId = PermissionParam.genAttacId("app1", "bill1", "other_log", 7L, "pdf", "perm-x");
        assertEquals("perm-x", PermissionParam.getPermissionParam(permId).get("permItem"));

        DisposableUrlParam link = new DisposableUrlParam("t1/a.pdf", "bill1", 8L, "2NJ5XVVCMBCL");
        link.setCount(2);
        // Custom ids take the path and count from the DisposableUrlParam.
        String customId = PermissionParam.genCustomAttacId(link);
        assertTrue(customId.matches("customAttachId[0-9a-f]{32}"), customId);
        Map<String, Object> custom = PermissionParam.getPermissionParam(customId);
        assertEquals("t1/a.pdf", custom.get("path"));
        assertEquals(2, custom.get("count"));

        custom.put("count", 1);
        // updatePermissionParam replaces the cached map, and the list form returns it as a single
        // element.
        PermissionParam.updatePermissionParam(customId, custom);
        assertEquals(List.of(custom), PermissionParam.getPermissionParamList(customId));
        assertTrue(PermissionParam.removePermissionParam(customId));
        // After removal the list form holds one empty map, not an empty list.
        assertEquals(List.of(Map.of()), PermissionParam.getPermissionParamList(customId));

        assertThrows(KDException.class, () -> PermissionParam.genAttacId("app1", "bill1", "bos_other", 9L, "xlsx"));
    }

    @Test
    void clearingImportExportFilesFollowsTenantProperty() {
        RequestContext ctx = new RequestContext();
        ctx.setTenantId("tenant-h1");
        RequestContext.set(ctx);
        // The default is true. Setting the property named after the tenant id to "true" makes it
        // false; the property is cleared in finally.
        assertTrue(PermissionParam.isClearImpExpFiles());
        System.setProperty("impexpfiles.persistence.tenant-h1", "true");
        try {
            assertFalse(PermissionParam.isClearImpExpFiles());
        } finally {
            System.clearProperty("impexpfiles.persistence.tenant-h1");
        }
    }
}
