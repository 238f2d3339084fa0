/*
 * Tests how FileServerUtil builds FileItemExt objects. The short createFileItem form copies name,
 * path, stream and source, and the overload with a boolean also sets the encrypt string. The
 * app/form/page overload fills those ids, and fileItem2Ext copies a FileItem's fields onto a new
 * FileItemExt that keeps the same stream object.
 */
package kd.bos.svc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;

class FileServerUtilTest {

    @Test
    void createFileItemFormsAndCopyToExt() throws Exception {
        InputStream in = new ByteArrayInputStream(new byte[] {1});
        FileItemExt plain = FileServerUtil.createFileItem("a.pdf", "/t/a.pdf", in, FileSource.PRINT_TPL);
        assertEquals("a.pdf", plain.getFileName());
        assertEquals("/t/a.pdf", plain.getPath());
        assertSame(in, plain.getInStream());
        assertEquals(FileSource.PRINT_TPL, plain.getSource());
        // Without the boolean argument, encrypt stays null.
        assertNull(plain.getEncrypt());
        assertEquals("false", FileServerUtil.createFileItem("a.pdf", "/t/a.pdf", in, FileSource.PRINT_TPL, true).getEncrypt());

        // The result is cast to FileItemExt; a null encrypt shows as "null" in String.join.
        FileItemExt ids = (FileItemExt) FileServerUtil.createFileItem("b.pdf", "/t/b.pdf", in, FileSource.PRINT_TPL, "app1", "form1", "page1");
        assertEquals("app1|form1|page1|b.pdf|null", String.join("|", ids.getAppId(), ids.getFId(), ids.getPageId(),
                ids.getFileName(), ids.getEncrypt()));

        FileItem item = new FileItem("c.txt", "/t/c.txt", in);
        item.setPageId("p2");
        item.setAppId("a2");
        item.setFId("f2");
        item.setCreateNewFileWhenExists(true);
        // Path, page, app and form ids and createNewFileWhenExists all carry over to the extension
        // object.
        FileItemExt ext = FileServerUtil.fileItem2Ext(item);
        assertEquals("c.txt|/t/c.txt|p2|a2|f2", String.join("|", ext.getFileName(), ext.getPath(), ext.getPageId(),
                ext.getAppId(), ext.getFId()));
        assertSame(in, ext.getInStream());
        assertTrue(ext.isCreateNewFileWhenExists());
    }
}
