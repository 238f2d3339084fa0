/*
 * Checks FilePathUtil's path cleaning: query suffixes are cut off, entity-bound attachment paths
 * are unwrapped, the extension is read after the last dot, and traversal or markup paths fail with
 * error code ILLEGAL_PATH.
 */
package kd.bos.web.actions.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.form.attachment.util.AttachmentUrlUtil;

class FilePathUtilTest {

    @Test
    void pathsAreCleanedAndResolved() {
        RequestContext.set(new RequestContext());
        // The version parameter and either token parameter are dropped, leaving only the path.
        assertEquals("t1/a.png", FilePathUtil.dealPathParam("t1/a.png?v=1.0&kdedcba=tok"));
        assertEquals("t1/a.png", FilePathUtil.dealPathParam("t1/a.png?v=1&kd_auth_code=code"));
        assertEquals("t1/a.png", FilePathUtil.dealPathParam("t1/a.png?v=0.5"));
        assertEquals("t1/b.docx", FilePathUtil.dealPath("t1/b.docx", "attach"));
        // bindEntityNumber attaches the entity number, and dealPath with type "image" strips it
        // again, keeping the space in the file name.
        String bound = AttachmentUrlUtil.bindEntityNumber("t1/c d.png", "bos_svc_attachbill");
        assertEquals("t1/c d.png", FilePathUtil.dealPath(bound, "image"));
        assertEquals("PNG", FilePathUtil.getFileExt("a.b.PNG"));
        // A name with no dot comes back whole as its own extension.
        assertEquals("noext", FilePathUtil.getFileExt("noext"));
    }

    @Test
    void illegalPathsAreRefused() {
        RequestContext.set(new RequestContext());
        // A ".." ahead of the query is refused even when the part after "?" looks like a version
        // parameter.
        for (String path : new String[] {"t1/../etc", "<script>", "t1/..?v=1/etc"}) {
            KDException e = assertThrows(KDException.class, () -> FilePathUtil.dealPathParam(path));
            assertEquals("ILLEGAL_PATH", e.getErrorCode().getCode());
        }
        // Traversal inside an entity-bound path is still refused once it is unwrapped.
        String hidden = AttachmentUrlUtil.bindEntityNumber("t1/../secret.png", "bos_svc_attachbill");
        KDException e = assertThrows(KDException.class, () -> FilePathUtil.dealPath(hidden, "image"));
        assertEquals("ILLEGAL_PATH", e.getErrorCode().getCode());
    }
}
