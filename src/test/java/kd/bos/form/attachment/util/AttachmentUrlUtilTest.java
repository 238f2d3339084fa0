/*
 * Covers the URL helpers of AttachmentUrlUtil: guest tokens, disposable links, parameter parsing
 * and path encryption. A secured URL gets a kdedcba parameter holding a 32-hex-digit token. The
 * grant kept under that token in the secureGuestUrl distributed cache records the parameter name,
 * its value and the allowed uses, and guestGrant reads it back. Disposable links for normal files
 * swap the path for a generated customAttachId whose permission data goes through PermissionParam.
 * Temp-file links keep their URL and write check entries to the common cache. Binding appends the
 * entity number to a path and encrypts it, unless the SVC_CLOSE_ENCRYPT_PICTURE custom parameter
 * is true.
 */
package kd.bos.form.attachment.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.mservice.attachment.DisposableUrlParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.util.PermissionParam;

class AttachmentUrlUtilTest {
    private static final String BILL = "bos_svc_attachbill";
    /**
     * The distributed cache obtained with an empty name; the temp-file entries below are read from
     * it.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("");

    /**
     * Takes everything after &kdedcba= as the token, so the parameter must come last in the URL,
     * then parses the JSON grant stored under that token.
     */
    private static Map<String, Object> guestGrant(String url) {
        String token = url.substring(url.indexOf("&kdedcba=") + "&kdedcba=".length());
        String grant = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("secureGuestUrl").get(token);
        return SerializationUtils.fromJsonString(grant, Map.class);
    }

    private static void setContext() {
        RequestContext ctx = new RequestContext();
        ctx.setClientFullContextPath("http://app.local/ierp/");
        RequestContext.set(ctx);
    }

    @Test
    void secureGuestUrlCarriesTokenForTheParameter() {
        setContext();
        String url = "http://app.local/ierp/attachment/download.do?path=t1%2Fa.docx&kdedcba=old";
        // The 5 is read back as allowUseTimes. A zero use count or a negative final number leaves
        // the URL unchanged, as the checks at the end show.
        String secure = AttachmentUrlUtil.appendSecureGuestParam(url, "path", 5, 60);
        // The old kdedcba value is replaced rather than repeated. The path stays encoded in the
        // link, while the grant stores it decoded: t1%2Fa.docx becomes t1/a.docx.
        assertTrue(secure.matches("http://app\\.local/ierp/attachment/download\\.do\\?path=t1%2Fa\\.docx&kdedcba=[0-9a-f]{32}"), secure);
        Map<String, Object> grant = guestGrant(secure);
        assertEquals("path", grant.get("paramName"));
        assertEquals("t1/a.docx", grant.get("paramValue"));
        assertEquals(5, grant.get("allowUseTimes"));

        // For temp-file URLs the guarded parameter is id, so the grant holds tf1.
        String temp = AttachmentUrlUtil.appendFileUrlSecureGuestParam("http://app.local/ierp/tempfile/download.do?configKey=k&id=tf1");
        assertEquals("tf1", guestGrant(temp).get("paramValue"));

        // An empty URL comes back empty; a blank parameter name, zero uses or a negative last
        // number return the input unchanged.
        assertEquals("", AttachmentUrlUtil.appendSecureGuestParam("", "path", 5, 60));
        assertEquals(url, AttachmentUrlUtil.appendSecureGuestParam(url, " ", 5, 60));
        assertEquals(url, AttachmentUrlUtil.appendSecureGuestParam(url, "path", 0, 60));
        assertEquals(url, AttachmentUrlUtil.appendSecureGuestParam(url, "path", 5, -1));
    }

    @Test
    void parseAndClearUrlParameters() {
        // parseUrl splits the query into a map. With the second argument true, a bare path with no
        // query is returned under the key path.
        assertEquals(Map.of("path", "p", "id", "7"), AttachmentUrlUtil.parseUrl("x?path=p&id=7"));
        assertEquals(Map.of("path", "t1/a.png"), AttachmentUrlUtil.parseUrl("t1/a.png", true));
        // clearUrlParam drops one parameter and keeps the rest in their order.
        assertEquals("x?a=1&c=3", AttachmentUrlUtil.clearUrlParam("x?a=1&b=2&c=3", "b"));
    }

    @Test
    void disposableUrlsForNormalAndTempFiles() {
        setContext();
        long before = System.currentTimeMillis();
        // A normal file link is rebuilt around a new customAttachId, which is the literal
        // customAttachId followed by 32 hex digits. This id replaces the path parameter and is
        // then secured with kdedcba.
        String link = AttachmentUrlUtil.generateDisposableUrl("http://app.local/ierp/attachment/download.do?path=t1/h1-a.docx", BILL, 1001L);
        assertTrue(link.matches("http://app\\.local/ierp/attachment/download\\.do\\?customAttachId=customAttachId[0-9a-f]{32}&kdedcba=[0-9a-f]{32}"), link);
        String attachId = AttachmentUrlUtil.parseUrl(link).get("customAttachId");
        assertEquals(attachId, guestGrant(link).get("paramValue"));
        // The permission record for the id holds the bill, the permission item, the bill pk, the
        // original path and a count of 3. Its disable time is 180000 ms (three minutes) after
        // creation, bracketed by the clock readings taken around the call.
        Map<String, Object> perm = PermissionParam.getPermissionParam(attachId);
        assertEquals(BILL, perm.get("entityNum"));
        assertEquals("2NJ5XVVCMBCL", perm.get("permItem"));
        assertEquals(1001, perm.get("billPkId"));
        assertEquals("t1/h1-a.docx", perm.get("path"));
        assertEquals(3, perm.get("count"));
        long disableTime = ((Number) perm.get("disableTime")).longValue();
        assertTrue(disableTime >= before + 180_000 && disableTime <= System.currentTimeMillis() + 180_000);

        String tempUrl = "http://app.local/ierp/tempfile/download.do?configKey=redis.tmp&id=h1tf9";
        // Temp-file links keep the original URL and add disposable=disposable plus a kdedcba token
        // on the id.
        String tempLink = AttachmentUrlUtil.generateDisposableUrl(tempUrl, BILL, 1002L);
        assertTrue(tempLink.startsWith(tempUrl + "&disposable=disposable&kdedcba="), tempLink);
        assertEquals("h1tf9", guestGrant(tempLink).get("paramValue"));
        // Two entries are keyed on the temp id. is_Lose_Efficacy plus the id plus disposable holds
        // the full URL as path. TempFileCheckId: plus the id holds the bill, the pk and the
        // permission item.
        Map<String, Object> tempPerm = SerializationUtils.fromJsonString(CACHE.get("is_Lose_Efficacyh1tf9disposable"), Map.class);
        assertEquals(tempUrl, tempPerm.get("path"));
        Map<String, Object> check = SerializationUtils.fromJsonString(CACHE.get("TempFileCheckId:h1tf9"), Map.class);
        assertEquals(Map.of("entityNum", BILL, "billPkId", 1002, "permissionItemId", "2NJ5XVVCMBCL"), check);

        // The older kd.bos.attachment.DisposableUrlParam is still accepted and stores the path the
        // same way.
        String deprecated = AttachmentUrlUtil.genCustomAttachUrl(new kd.bos.attachment.DisposableUrlParam("t1/b.txt", BILL, 7L, "2NJ5XVVCMBCL"));
        assertEquals("t1/b.txt", PermissionParam.getPermissionParam(AttachmentUrlUtil.parseUrl(deprecated).get("customAttachId")).get("path"));

        // A blank path, an empty entity number or a null bill pk throws KDException. A temp-file
        // URL with no id throws one with code "error path!".
        assertThrows(KDException.class, () -> AttachmentUrlUtil.genCustomAttachUrl(new DisposableUrlParam(" ", BILL, 1L, "p")));
        assertThrows(KDException.class, () -> AttachmentUrlUtil.genCustomAttachUrl(new DisposableUrlParam("t1/a", "", 1L, "p")));
        assertThrows(KDException.class, () -> AttachmentUrlUtil.genCustomAttachUrl(new DisposableUrlParam("t1/a", BILL, null, "p")));
        KDException noId = assertThrows(KDException.class, () -> AttachmentUrlUtil.genCustomAttachUrl(
                new DisposableUrlParam("http://app.local/ierp/tempfile/download.do?configKey=k", BILL, 1L, "p")));
        assertEquals("error path!", noId.getErrorCode().getCode());
    }

    @Test
    void pathEncryptionAndEntityBinding() {
        setContext();
        // The & in the input survives the encrypt and decrypt round trip, and a leading slash
        // before the cipher text is ignored.
        String encrypted = AttachmentUrlUtil.encryptPath("t1/a.png&x");
        assertEquals("t1/a.png&x", AttachmentUrlUtil.decryptPath(encrypted));
        assertEquals("t1/a.png&x", AttachmentUrlUtil.decryptPath("/" + encrypted));
        // A plain path that is not cipher text comes back unchanged.
        assertEquals("/plain/path.png", AttachmentUrlUtil.decryptPath("/plain/path.png"));

        // Binding URL-encodes the path, appends & and the entity number, then encrypts: t1/a b.png
        // becomes t1%2Fa+b.png&bos_svc_attachbill before encryption.
        String bound = AttachmentUrlUtil.bindEntityNumber("t1/a b.png", BILL);
        assertEquals("t1%2Fa+b.png&" + BILL, AttachmentUrlUtil.decryptPath(bound));
        // Absolute http URLs, empty paths and a null entity number are returned as given.
        assertEquals("http://x/a.png", AttachmentUrlUtil.bindEntityNumber("http://x/a.png", BILL));
        assertEquals("", AttachmentUrlUtil.bindEntityNumber("", BILL));
        assertEquals("t1/a.png", AttachmentUrlUtil.bindEntityNumber("t1/a.png", null));

        // Setting SVC_CLOSE_ENCRYPT_PICTURE to "true" turns binding off. The finally block deletes
        // that parameter, so the last assertion and later tests see binding on again.
        DynamicObject closed = BusinessDataServiceHelper.newDynamicObject("bos_customparam");
        closed.set("number", "SVC_CLOSE_ENCRYPT_PICTURE");
        closed.set("value", "true");
        SaveServiceHelper.save(new DynamicObject[] {closed});
        try {
            assertEquals("t1/a.png", AttachmentUrlUtil.bindEntityNumber("t1/a.png", BILL));
        } finally {
            DeleteServiceHelper.delete("bos_customparam", new QFilter[] {new QFilter("number", "=", "SVC_CLOSE_ENCRYPT_PICTURE")});
        }
        assertNotEquals("t1/a.png", AttachmentUrlUtil.bindEntityNumber("t1/a.png", BILL));
    }
}
