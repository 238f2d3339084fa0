/*
 * Exercises PrintFileUtil's byte-to-URL methods and reads the stored bytes back through
 * getFileInputStream. Each test first installs a RequestContext for a freshly generated user,
 * because owners, cache entries and file paths are all checked against that context. PDF bytes are
 * expected to become a temporary print task found through PrtTaskResultServiceHelper, other bytes
 * a temp file guarded by a PrintCheckId cache entry. bytesToFileUrl is expected to store under
 * tenant and account folders.
 */
package kd.bos.svc.util.print;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.url.UrlService;

class PrintFileUtilTest {

    /**
     * Binds a new RequestContext to the thread and returns its generated user id so assertions can
     * compare owners; the client context path set here is what getDomainContextUrl returns later.
     */
    private static long context() {
        RequestContext ctx = new RequestContext();
        long userId = ID.genLongId();
        ctx.setCurrUserId(userId);
        ctx.setTenantId("t1");
        ctx.setTenantCode("t1");
        ctx.setAccountId("a1");
        ctx.setClientFullContextPath("http://localhost:8080/ierp");
        RequestContext.set(ctx);
        return userId;
    }

    /**
     * try-with-resources closes the stream from getFileInputStream after it is fully read.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /**
     * matches() requires the whole text to fit the pattern, the failure message is the text
     * itself, and the matcher is returned so callers can read captured groups.
     */
    private static Matcher match(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.matches(), text);
        return m;
    }

    @Test
    void pdfBecomesTempPrintTaskAndOtherBytesTempFile() throws IOException {
        long userId = context();
        byte[] pdf = "%PDF-1.4".getBytes();
        Matcher m = match("print/download\\.do\\?tempAttach=true&taskId=(\\d+)&attachId=(\\d+)",
                PrintFileUtil.byteToTempUrl("a.pdf", "app1", "form1", pdf, false));
        PrtTaskResult task = PrtTaskResultServiceHelper.getPrtResult(m.group(1), true);
        // The saved task must carry disk type "2" and the current user's id; joining them with a
        // bar compares both in one assertion.
        assertEquals("2|" + userId, task.getDiskType() + "|" + task.getUserId());
        PrtTaskResult.Attach attach = task.getAttach().get(0);
        assertEquals(m.group(2), attach.getAttachId());
        assertArrayEquals(pdf, read(PrintFileUtil.getFileInputStream(attach.getFilePath())));
        // The overload without the boolean is expected to prefix the same relative URL with the
        // domain context URL, whose trailing slash is stripped here so "/print" is not doubled in
        // the pattern.
        String domain = UrlService.getDomainContextUrl().replaceAll("/$", "");
        match(Pattern.quote(domain) + "/print/download\\.do\\?tempAttach=true&taskId=\\d+&attachId=\\d+",
                PrintFileUtil.byteToTempUrl("a.pdf", "app1", "form1", pdf));

        m = match("tempfile/download\\.do\\?configKey=(\\w+)&id=(\\w+)",
                PrintFileUtil.byteToTempUrl("a.txt", "app1", "form1", "hi".getBytes(), false));
        // The id from the temp-file URL keys a "PrintCheckId:" entry in the CachePrtRegion cache,
        // holding JSON with the user, form and app ids.
        String check = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("CachePrtRegion").get("PrintCheckId:" + m.group(2));
        assertEquals(Map.of("userId", String.valueOf(userId), "formId", "form1", "appId", "app1"),
                SerializationUtils.fromJsonString(check, Map.class));
        assertArrayEquals("hi".getBytes(), read(PrintFileUtil.getFileInputStream("configKey=" + m.group(1) + "&id=" + m.group(2), "2")));
        // An unknown id under a valid config key yields null rather than throwing.
        assertNull(PrintFileUtil.getFileInputStream("configKey=" + m.group(1) + "&id=none", "2"));
        // Zero-length content produces no URL at all.
        assertNull(PrintFileUtil.byteToTempUrl("a.txt", "app1", "form1", new byte[0], false));
    }

    @Test
    void bytesGoToFileServerUnderTenantFolderAndUrlsAreNormalized() throws IOException {
        long userId = context();
        // The expected path is tenant code, account id, printfile, the current yyyyMM month, the
        // user id, and a 36-character UUID-shaped name that keeps the .pdf extension.
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        String path = PrintFileUtil.bytesToFileUrl("report.pdf", new byte[] {1, 2, 3});
        match("/t1/a1/printfile/" + month + "/" + userId + "/[0-9a-f-]{36}\\.pdf", path);
        assertArrayEquals(new byte[] {1, 2, 3}, read(PrintFileUtil.getFileInputStream(path)));

        assertEquals("http://localhost:8080/ierp/", PrintFileUtil.getDomainContextUrl());
        // With no client context path, the URL is expected to come from the system property keyed
        // by the tenant code; a trailing slash is appended in both cases.
        RequestContext.get().setClientFullContextPath(null);
        RequestContext.get().setTenantCode("h4tenant");
        System.setProperty("domain.contextUrl.h4tenant", "http://localhost:8090/h4");
        assertEquals("http://localhost:8090/h4/", PrintFileUtil.getDomainContextUrl());

        assertEquals("a/b.pdf", PrintFileUtil.normalize("a/b.pdf"));
        // An encoded parent-directory segment is rejected with KDBizException, while a plain
        // relative path comes back unchanged.
        assertThrows(KDBizException.class, () -> PrintFileUtil.normalize("a/%2e%2e/b.pdf"));
    }
}
