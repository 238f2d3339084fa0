/*
 * Tests FilePremissionUtil's gates for file preview, upload, download and temp files. Helpers from
 * BillFileMappingWriterTest set up the context, seed rows and wait for mapping rows written later.
 * grant adds perm_funcperm rows, page registers a mocked view with a real page cache in the
 * session, and request builds a mocked servlet request. Most cases follow one shape: a user
 * holding the grant passes, a freshly created user without it gets a KDException with code "NO
 * Permission!", and turning the checkFilePermission switch off lets the call through.
 */
package kd.bos.web.actions.utils;

import static kd.bos.attachment.util.BillFileMappingWriterTest.await;
import static kd.bos.attachment.util.BillFileMappingWriterTest.info;
import static kd.bos.attachment.util.BillFileMappingWriterTest.rows;
import static kd.bos.attachment.util.BillFileMappingWriterTest.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.attachment.util.BillFileMappingWriterTest;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mservice.attachment.AttachmentServiceStandIn;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.AuthMethodEnum;

class FilePremissionUtilTest {
    /**
     * Permission item ids used throughout; the tests refer to them only by these names.
     */
    static final String UPLOAD = "2NJ5SR4NUEJ=", PREVIEW = "2NJ5VA7D2ONF", DOWNLOAD = "2NJ5XVVCMBCL", DELETE = "2NJ5YJOIS+MJ";
    /**
     * Shared cache where the tests plant the check entries and import keys the utility reads.
     */
    static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("");

    /**
     * Each call creates a new user with session and account ids derived from its user id, so
     * grants made earlier no longer apply.
     */
    static long user() {
        long userId = BillFileMappingWriterTest.context();
        RequestContext.get().setGlobalSessionId("s" + userId);
        RequestContext.get().setAccountId("a" + userId);
        return userId;
    }

    static void grant(long userId, String entity, String... items) {
        for (String item : items) {
            seed("perm_funcperm", "user", userId, "entitynum", entity, "permitem", item);
        }
    }

    /**
     * An unsaved bill lets genBillPkId be checked for a page whose bill was never stored.
     */
    static DynamicObject bill(boolean saved) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_bill");
        if (saved) {
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        return bill;
    }

    /**
     * The mock hands out a real IPageCache so permission data the utility caches can be read back,
     * and registering the view in the current session lets lookups by page id find it.
     */
    static IFormView page(String pageId, DynamicObject bill, FormShowParameter parameter) {
        IFormView view = mock(IFormView.class);
        IDataModel model = mock(IDataModel.class);
        when(model.getDataEntity()).thenReturn(bill);
        when(view.getPageId()).thenReturn(pageId);
        when(view.getModel()).thenReturn(model);
        when(view.getFormShowParameter()).thenReturn(parameter);
        IPageCache pageCache = new IPageCache();
        when(view.getPageCache()).thenReturn(pageCache);
        SessionManager.getCurrent().addView(view);
        return view;
    }

    /**
     * Only the pageId header and the one named parameter are stubbed; every other header and
     * parameter returns null.
     */
    static HttpServletRequest request(String pageId, String name, String value) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader("pageId")).thenReturn(pageId);
        when(request.getParameter(name)).thenReturn(value);
        return request;
    }

    /**
     * The call must throw KDException whose error code is "NO Permission!".
     */
    static void denied(Executable call) {
        assertEquals("NO Permission!", assertThrows(KDException.class, call).getErrorCode().getCode());
    }

    @Test
    void checkFilePremissionByMappingRulesAndTempIds() throws Exception {
        long owner = user();
        String p = "/h2/check/" + owner;
        // Maps the path to bill 3001 of demo_bill; the owner then gets preview rights and a view
        // data rule that admits that bill.
        BillFileMappingWriter.write(List.of(info(FieldType.AttachmentPanel, p + "/a.png", "3001")));
        grant(owner, "demo_bill", PREVIEW);
        seed("perm_datarule", "user", owner, "entitynum", "demo_bill", "operation", "view", "billpkid", 3001L);
        // The doubled slash in the request is collapsed, and the normalized path is what comes
        // back.
        assertEquals(p + "/a.png", FilePremissionUtil.checkFilePremission(Map.of("path", "/h2//check/" + owner + "/a.png", "permItem", PREVIEW)));
        assertEquals(List.of(Map.of("entityNum", "demo_bill", "billPkId", 3001L)), FilePremissionUtil.getFileRefListByPath(p + "/a.png", false));
        String tempPath = "http://h/tempfile/download.do?configKey=k&id=tf" + owner;
        // A temp-file URL is checked through the TempFileCheckId entry for its id, which names the
        // entity and bill, and the full URL is returned.
        CACHE.put("TempFileCheckId:tf" + owner, "{\"entityNum\":\"demo_bill\",\"billPkId\":3001}");
        assertEquals(tempPath, FilePremissionUtil.checkFilePremission(Map.of("path", tempPath, "permItem", PREVIEW)));

        // new.png is linked to bill 3002 only through a bos_attachment row; for a user with no
        // grants the check returns the path, and a mapping row for it appears afterwards, which
        // await waits for.
        seed("bos_attachment", "FBILLTYPE", "demo_bill", "FINTERID", "3002", "FFILEID", p + "/new.png");
        user();
        assertEquals(p + "/new.png", FilePremissionUtil.checkFilePremission(Map.of("path", p + "/new.png", "permItem", PREVIEW)));
        await(() -> rows(p + "/new.png").length == 1);
        // The same new user is refused a.png and the temp URL, since the grants and data rule
        // belong to the owner.
        denied(() -> FilePremissionUtil.checkFilePremission(Map.of("path", p + "/a.png", "permItem", PREVIEW)));
        denied(() -> FilePremissionUtil.checkFilePremission(Map.of("path", tempPath, "permItem", PREVIEW)));
        AttachmentServiceStandIn.setSwitch("checkFilePermission", false);
        try {
            assertEquals(p + "/a.png", FilePremissionUtil.checkFilePremission(Map.of("path", p + "/a.png", "permItem", PREVIEW)));
        } finally {
            AttachmentServiceStandIn.setSwitch("checkFilePermission", true);
        }
        // Preview rights with a data rule for bill 9 alone do not cover a.png, which maps to bill
        // 3001.
        long ruledOut = user();
        grant(ruledOut, "demo_bill", PREVIEW);
        seed("perm_datarule", "user", ruledOut, "entitynum", "demo_bill", "operation", "view", "billpkid", 9L);
        denied(() -> FilePremissionUtil.checkFilePremission(Map.of("path", p + "/a.png", "permItem", PREVIEW)));
    }

    @Test
    void checkUploadPermissionAnswersAndWritesErrors() throws Exception {
        long userId = user();
        grant(userId, "demo_bill", UPLOAD);
        FileItem item = new FileItem();
        item.setPageId("up" + userId);
        page(item.getPageId(), bill(true), new FormShowParameter());
        HttpServletResponse response = mock(HttpServletResponse.class);
        // The request has no pageId header; the FileItem's page id names the registered view, and
        // the UPLOAD grant makes the call return true.
        assertTrue(FilePremissionUtil.checkUploadPermission(request(null, "x", null), response, "demo", "demo_bill", UPLOAD, item));

        // For a new user without the grant, demo_bill_mob is tied to demo_bill through
        // bos_formmeta, and the call returns false and writes a JSON error to the response instead
        // of throwing.
        user();
        seed("perm_permitem", "id", UPLOAD, "name", "上传");
        seed("bos_formmeta", "number", "demo_bill_mob", "entityid", "demo_bill");
        StringWriter body = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        assertFalse(FilePremissionUtil.checkUploadPermission(request("none", "fId", "demo_bill_mob"), response, "", "", UPLOAD));
        // The description names the form and the item name seeded in perm_permitem.
        assertEquals(Map.of("status", "error", "description", "您没有“演示单据”的“上传”权限。"), SerializationUtils.fromJsonString(body.toString(), Map.class));

        FormShowParameter workflow = new FormShowParameter();
        // A page opened with custom param SOURCE set to WF lets the same ungranted user upload.
        workflow.setCustomParam("SOURCE", "WF");
        page("wf" + userId, bill(true), workflow);
        assertTrue(FilePremissionUtil.checkUploadPermission(request("wf" + userId, "fId", "demo_bill"), response, "", "", UPLOAD));

        long importer = user();
        // The import cache key is "import_", the form id and the page id; the granted importer
        // passes and the key is removed.
        grant(importer, "bos_importstart", "4730fc9f000003ae");
        CACHE.put("import_bos_importstart_imp" + importer, "1");
        assertTrue(FilePremissionUtil.checkUploadPermission(request("imp" + importer, "fId", "bos_importstart"), response));
        assertNull(CACHE.get("import_bos_importstart_imp" + importer));
    }

    @Test
    void attachmentOpPermissionOnViews() throws Exception {
        long userId = user();
        grant(userId, "demo_bill", PREVIEW);
        List<Object[]> pushed = new ArrayList<>();
        IClientViewProxy proxy = (key, method, args) -> pushed.add(new Object[] {key, method, args[0]});
        IFormView view = page("op" + userId, bill(true), new FormShowParameter());
        when(view.getService(IClientViewProxy.class)).thenReturn(proxy);
        // With no grant for that item the call returns false and, with the flag true, shows an
        // error notification naming the form and the item.
        assertFalse(FilePremissionUtil.hasAttachmentOpPermission("demo_bill", "2NJ5ZK67OB2T", view, true));
        verify(view).showErrorNotification("您没有“演示单据”的“2NJ5ZK67OB2T”权限。");

        // A cached attachmentPermission entry denies preview; after the granted check the utility
        // pushes setAttPermission to control "att" with preview true.
        view.getPageCache().put("attachmentPermission", "{\"preview\":{\"preview\":false}}");
        assertTrue(FilePremissionUtil.hasAttachmentOpPermission("demo", "demo_bill", PREVIEW, view, true, "att", proxy));
        assertEquals(List.of("att", "setAttPermission", true),
                List.of(pushed.get(0)[0], pushed.get(0)[1], ((Map<?, ?>) ((Map<?, ?>) pushed.get(0)[2]).get("preview")).get("preview")));

        IFormView fresh = page("op2" + userId, bill(true), new FormShowParameter());
        // Two calls on a fresh page push only once, so the first result is cached in that page
        // cache; the pushed map holds seven entries.
        for (int i = 0; i < 2; i++) {
            FilePremissionUtil.allPermissionQuery(fresh.getPageCache(), "att", userId, "demo", "demo_bill", proxy, fresh);
        }
        assertEquals(2, pushed.size());
        assertEquals(7, ((Map<?, ?>) pushed.get(1)[2]).size());
        AttachmentServiceStandIn.setSwitch("checkFilePermission", false);
        try {
            FilePremissionUtil.allPermissionQuery(fresh.getPageCache(), "att2", userId, "demo_bill", proxy, fresh);
        } finally {
            AttachmentServiceStandIn.setSwitch("checkFilePermission", true);
        }
        // Neither the call with the switch off nor the guest user id -1 pushes anything, so the
        // count stays at two.
        RequestContext.get().setCurrUserId(-1L);
        IFormView guestView = page("op3" + userId, bill(true), new FormShowParameter());
        FilePremissionUtil.allPermissionQuery(guestView.getPageCache(), "att", -1L, "demo_bill", proxy, guestView);
        assertEquals(2, pushed.size());

        RequestContext.get().setCurrUserId(userId);
        String path = "/h2/op/" + userId + "/a.png";
        BillFileMappingWriter.write(List.of(info(FieldType.AttachmentPanel, path, "4001")));
        seed("perm_datarule", "user", userId, "entitynum", "demo_bill", "operation", "view", "billpkid", 4002L);
        // The URL-encoded path and the plain one below both resolve to bill 4001; a data rule for
        // 4002 alone is refused, one for 4001 is accepted.
        assertFalse(FilePremissionUtil.hasAttachmentOpPermission("demo_bill", PREVIEW, view, "att", URLEncoder.encode(path, "UTF-8")));
        verify(view).showErrorNotification("您没有“演示单据”的“" + PREVIEW + "”权限。");
        seed("perm_datarule", "user", userId, "entitynum", "demo_bill", "operation", "view", "billpkid", 4001L);
        assertTrue(FilePremissionUtil.hasAttachmentOpPermission("demo_bill", PREVIEW, view, "att", path));
    }

    @Test
    void checkTempFileForPrintAttachmentAndReportIds() {
        long owner = user();
        // PrintCheckId entries hold user, form and app; TempFileCheckId entries hold only the
        // entity; ReportTempFileCheckId entries also name the item to check.
        grant(owner, "demo_bill", "4730fc9e000000ac", DOWNLOAD);
        CACHE.put("PrintCheckId:p" + owner, "{\"userId\":\"" + owner + "\",\"formId\":\"demo_bill\",\"appId\":\"demo\"}");
        CACHE.put("TempFileCheckId:t" + owner, "{\"entityNum\":\"demo_bill\"}");
        CACHE.put("ReportTempFileCheckId:r" + owner, "{\"entityNum\":\"demo_bill\",\"permissionItemId\":\"" + DOWNLOAD + "\"}");
        // Each id prefix selects its own cache entry, and the owner passes all three.
        for (String id : new String[] {"p", "t", "r"}) {
            FilePremissionUtil.checkTempFile(request(null, "id", id + owner), true);
        }
        // A report entry naming UPLOAD, which the owner lacks, is refused.
        CACHE.put("ReportTempFileCheckId:q" + owner, "{\"entityNum\":\"demo_bill\",\"permissionItemId\":\"" + UPLOAD + "\"}");
        denied(() -> FilePremissionUtil.checkTempFile(request(null, "id", "q" + owner), true));
        // A new user holding only the extra item is refused for all three ids.
        grant(user(), "demo_bill", "4730fc9e000000ac");
        for (String id : new String[] {"p", "t", "r"}) {
            denied(() -> FilePremissionUtil.checkTempFile(request(null, "id", id + owner), true));
        }
        // With the second argument false the print id is not refused for this user, and switching
        // checkFilePermission off lets it pass too.
        FilePremissionUtil.checkTempFile(request(null, "id", "p" + owner), false);
        AttachmentServiceStandIn.setSwitch("checkFilePermission", false);
        try {
            FilePremissionUtil.checkTempFile(request(null, "id", "p" + owner), true);
        } finally {
            AttachmentServiceStandIn.setSwitch("checkFilePermission", true);
        }
    }

    @Test
    void imagePermissionGuestRulesTipsAndHelpers() {
        long userId = user();
        // This item makes checkImagePermission return an empty string, meaning no tip; a new user
        // without it gets the no-preview tip.
        grant(userId, "demo_bill", "4XB04WZ/ZX+L");
        assertEquals("", FilePremissionUtil.checkImagePermission("demo_bill"));
        user();
        String noPreview = "您没有“演示单据”的“预览图片”操作的功能权限。";
        assertEquals(noPreview, FilePremissionUtil.checkImagePermission("demo_bill"));

        // As guest user -1 on a form flagged guestaccess, delete is refused while image preview
        // and upload pass; demo_bill still gives the tip.
        RequestContext.get().setCurrUserId(-1L);
        seed("bos_formmeta", "number", "demo_guest", "guestaccess", true);
        assertFalse(FilePremissionUtil.hasAttachmentOpPermission("demo_guest", DELETE, null, false));
        assertEquals("", FilePremissionUtil.checkImagePermission("demo_guest"));
        assertEquals(noPreview, FilePremissionUtil.checkImagePermission("demo_bill"));
        assertTrue(FilePremissionUtil.hasAttachmentOpPermission("demo_guest", UPLOAD, null, false));
        // Once a bos_initailversion row exists for the account, guest upload on the same form is
        // refused.
        seed("bos_initailversion", "accountid", RequestContext.get().getAccountId(), "version", "8.0");
        assertFalse(FilePremissionUtil.hasAttachmentOpPermission("demo_guest", UPLOAD, null, false));
        // Under GUEST_AUTH_CODE authentication, image preview on demo_bill gives no tip.
        RequestContext.get().setAuthMethod(AuthMethodEnum.GUEST_AUTH_CODE);
        assertEquals("", FilePremissionUtil.checkImagePermission("demo_bill"));

        seed("perm_permitem", "id", DOWNLOAD, "name", "下载");
        // The entity set has no fixed order, so either name order is accepted.
        assertTrue(Set.of("您没有“演示单据”、“附件”的“下载”权限。", "您没有“附件”、“演示单据”的“下载”权限。")
                .contains(FilePremissionUtil.genNoPermissionTips(Set.of("demo_bill", "bd_attachment"), DOWNLOAD)));
        // An empty entity string yields an empty tip.
        assertEquals("", FilePremissionUtil.genNoPermissionTips("", DOWNLOAD));
        assertEquals("您没有“演示单据”的“下载”和“x1”权限。", FilePremissionUtil.genNoPermissionTipsForTwoPerms("demo_bill", DOWNLOAD, "x1"));

        // An item listed in the form's permitems comes back as is, DOWNLOAD and DELETE map to
        // other fixed ids, and an unknown item or an empty form id returns the item unchanged.
        seed("bos_formmeta", "number", "demo_items", "permitems", PREVIEW + "," + UPLOAD);
        assertEquals(List.of(PREVIEW, "47150e89000000ac", "479581238db736dd", UPLOAD, "x1", DOWNLOAD),
                List.of(FilePremissionUtil.getPermissionItem("demo_items", PREVIEW), FilePremissionUtil.getPermissionItem("demo_items", DOWNLOAD),
                        FilePremissionUtil.getPermissionItem("demo_bill", DELETE), FilePremissionUtil.getPermissionItem("demo_items", UPLOAD),
                        FilePremissionUtil.getPermissionItem("demo_bill", "x1"), FilePremissionUtil.getPermissionItem("", DOWNLOAD)));

        DynamicObject saved = bill(true);
        page("b1" + userId, saved, new FormShowParameter());
        page("b2" + userId, bill(false), new FormShowParameter());
        // genBillPkId gives the saved bill's key, 0 for the unsaved bill, and an empty string for
        // an empty page id.
        assertEquals(List.of(saved.getPkValue(), 0L, ""), List.of(FilePremissionUtil.genBillPkId("b1" + userId),
                FilePremissionUtil.genBillPkId("b2" + userId), FilePremissionUtil.genBillPkId("")));
        // A page opened without special parameters gives false.
        assertFalse(FilePremissionUtil.tryGetHasRightValue("b1" + userId));
    }
}
