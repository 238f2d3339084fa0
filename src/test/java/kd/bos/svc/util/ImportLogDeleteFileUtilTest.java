/*
 * Tests ImportLogDeleteFileUtil's helpers for the import log page. They read the from-log-menu
 * flag off a FormShowParameter and append it, with app and form ids, to a URL. They also read the
 * import.candeletefile system property, build the no-permission message, resolve a business app
 * id, check delete permission from stored grants and write operation logs. The tests save their
 * own rows and read the results back from the stored entities.
 */
package kd.bos.svc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ImportLogDeleteFileUtilTest {

    /**
     * Saves a new row with alternating field name and value pairs and returns its generated
     * primary key; an odd number of arguments overruns the array.
     */
    private static Object save(String entity, String... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set(fieldValues[i], fieldValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{row})[0];
    }

    @Test
    void urlsFlagsAndMessages() {
        FormShowParameter param = new FormShowParameter();
        param.setAppId("bos");
        param.setFormId("bos_importlog");
        assertFalse(ImportLogDeleteFileUtil.isFromLogMenu(param));
        // Without the flag, appId and fId are appended after the existing query with "&".
        assertEquals("p?x=1&appId=bos&fId=bos_importlog", ImportLogDeleteFileUtil.wrapUrl(param, "p?x=1"));
        param.setCustomParam("isfromlogmenu", "true");
        assertTrue(ImportLogDeleteFileUtil.isFromLogMenu(param));
        // Once set, the flag is appended before appId and fId.
        assertEquals("p?x=1&isfromlogmenu=true&appId=bos&fId=bos_importlog", ImportLogDeleteFileUtil.wrapUrl(param, "p?x=1"));

        assertFalse(ImportLogDeleteFileUtil.isCanDeleteFile());
        // The property is cleared afterwards so that later tests see the default false.
        System.setProperty("import.candeletefile", "true");
        assertTrue(ImportLogDeleteFileUtil.isCanDeleteFile());
        System.clearProperty("import.candeletefile");

        // A known form id gives a message with its display name; an unknown one falls back to the
        // id itself.
        assertEquals("您没有“调度计划”的删除权限，请联系管理员。", ImportLogDeleteFileUtil.getNoDeletePermissionMsg("sch_schedule"));
        assertEquals("您没有“no_form_4101”的删除权限，请联系管理员。", ImportLogDeleteFileUtil.getNoDeletePermissionMsg("no_form_4101"));
        assertNotNull(ImportLogDeleteFileUtil.getFileService());
    }

    @Test
    void appIdsAndDeletePermission() {
        Object appId = save("bos_devportal_bizapp", "number", "app4102");
        save("bos_formmeta", "number", "form4102", "appid", "formapp4102");
        // A known app number resolves to the app's key; otherwise the form's appid is returned.
        assertEquals(String.valueOf(appId), ImportLogDeleteFileUtil.getBizAppId("app4102", "form4102"));
        assertEquals("formapp4102", ImportLogDeleteFileUtil.getBizAppId("noapp4102", "form4102"));

        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(4102L);
        RequestContext.set(ctx);
        // User 4102 has no grant yet, so the check fails. Saving a perm_funcperm row for the user,
        // entity and item makes it pass.
        assertFalse(ImportLogDeleteFileUtil.checkDeletePermission("app4102", "form4102", ImportLogDeleteFileUtil.DELETE_PERM_ITEM));
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_funcperm");
        grant.set("user", 4102L);
        grant.set("entitynum", "form4102");
        grant.set("permitem", ImportLogDeleteFileUtil.DELETE_PERM_ITEM);
        SaveServiceHelper.save(new DynamicObject[]{grant});
        assertTrue(ImportLogDeleteFileUtil.checkDeletePermission("app4102", "form4102", ImportLogDeleteFileUtil.DELETE_PERM_ITEM));
    }

    @Test
    void appLogsReachTheLogService() {
        RequestContext.set(new RequestContext());
        // Logs are keyed by form id as bizobjid, and each call adds one operation row with the app
        // id, name and description.
        ImportLogDeleteFileUtil.createAppLog("form4103", "app4103", "删除", "删除文件 a.xlsx");
        ImportLogDeleteFileUtil.createAppLoCodeRuleUtilsg("form4103", "app4103", "清理", "清理文件");
        // The multi-language overload formats the description with the trailing arguments: "2" and
        // "b.xlsx" fill the two %s.
        ImportLogDeleteFileUtil.createAppLog("form4103", "app4103", new MultiLangEnumBridge("删除附件", "r0", "m"),
                new MultiLangEnumBridge("删除了%s个文件：%s", "r1", "m"), "2", "b.xlsx");
        List<String> logs = QueryServiceHelper.query("bos_log_operation", "bizappid, opname, opdescription",
                new QFilter[]{new QFilter("bizobjid", "=", "form4103")}).stream()
                .map(r -> r.getString("bizappid") + "|" + r.getString("opname") + "|" + r.getString("opdescription"))
                .collect(Collectors.toList());
        // The rows come back in call order.
        assertEquals(List.of("app4103|删除|删除文件 a.xlsx", "app4103|清理|清理文件", "app4103|删除附件|删除了2个文件：b.xlsx"), logs);
    }
}
