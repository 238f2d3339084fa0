/*
 * Checks how AttachExceptionHandler.dealException turns a KDException into a reaction, chosen by
 * the error code. The servlet overload does one of three things: it writes a fixed text, the
 * exception message, or a JSON object with status and description to the response writer; for
 * ILLEGAL_PATH it sends a 400; for an unknown or null code it returns false and never touches the
 * response. The form-view overload shows an error notification for the permission and illegal-path
 * codes and declines the others. The permission text names an item read from a saved perm_permitem
 * row.
 */
package kd.bos.attachment.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AttachExceptionHandlerTest {

    private static KDException error(String code, String message) {
        return new KDException(new ErrorCode(code, message));
    }

    /**
     * Runs the servlet overload against a mock whose writer is backed by a StringWriter, asserts
     * the code was handled, and returns whatever the handler printed.
     */
    private static String written(String code, String message) throws IOException {
        StringWriter body = new StringWriter();
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        assertTrue(AttachExceptionHandler.dealException(error(code, message), response));
        return body.toString();
    }

    @Test
    void responseGetsTheReactionOfEachCode() throws IOException {
        // The permission code replaces the message "denied" with a fixed text, not JSON.
        assertEquals("无访问权限!", written("NO Permission!", "denied"));
        // The three file-check codes share one JSON shape whose description is the exception
        // message. Parsing the body into a Map keeps the check independent of key order and
        // spacing.
        for (String code : new String[] {"CSVERROR", "NOSUPPORT_PICTURE_FORMAT", "CHECK_FILE_ERROR"}) {
            assertEquals(Map.of("status", "error", "description", "bad " + code),
                    SerializationUtils.fromJsonString(written(code, "bad " + code), Map.class));
        }
        // Path and timeout codes write the message text as it is.
        assertEquals("no such path", written("Invalid Path!", "no such path"));
        assertEquals("too slow", written("timeout!", "too slow"));
        // The upload-failed code ignores the message "x" and reports a fixed corrupted-file
        // description instead.
        assertEquals(Map.of("status", "error", "description", "上传失败，当前文件已损坏。"),
                SerializationUtils.fromJsonString(written("bos.uploadFailed", "x"), Map.class));

        HttpServletResponse response = mock(HttpServletResponse.class);
        // ILLEGAL_PATH goes through sendError with status 400 and the code as text, so no writer
        // is stubbed on this mock.
        assertTrue(AttachExceptionHandler.dealException(error("ILLEGAL_PATH", "p"), response));
        verify(response).sendError(400, "ILLEGAL_PATH");

        HttpServletResponse untouched = mock(HttpServletResponse.class);
        assertFalse(AttachExceptionHandler.dealException(error("OTHER", "o"), untouched));
        // A null ErrorCode is treated like an unknown code: false comes back, and
        // verifyNoInteractions shows the response was never read or written.
        assertFalse(AttachExceptionHandler.dealException(new KDException((ErrorCode) null), untouched));
        verifyNoInteractions(untouched);
    }

    @Test
    void viewShowsPermissionTipsOrIllegalPathText() {
        RequestContext.set(new RequestContext());
        // The saved item gives the handler the name it puts into the permission message. Its id
        // matches the permItem argument passed below.
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("perm_permitem");
        item.set("id", "2NJ5XVVCMBCL");
        item.set("name", "下载附件");
        SaveServiceHelper.save(new DynamicObject[] {item});
        IFormView view = mock(IFormView.class);
        ArgumentCaptor<String> shown = ArgumentCaptor.forClass(String.class);

        assertTrue(AttachExceptionHandler.dealException(error("NO Permission!", "x"), view, "bos_svc_attachbill", "2NJ5XVVCMBCL"));
        assertTrue(AttachExceptionHandler.dealException(error("ILLEGAL_PATH", "x"), view, "bos_svc_attachbill", "2NJ5XVVCMBCL"));
        // One captor collects both notifications in call order. Index 0 is the permission message,
        // which contains the saved item name, and index 1 is the illegal-path message.
        verify(view, times(2)).showErrorNotification(shown.capture());
        assertEquals("您没有“附件单”的“下载附件”权限。", shown.getAllValues().get(0));
        assertEquals("系统检测到删除图片的路径非法，禁止删除。", shown.getAllValues().get(1));

        IFormView other = mock(IFormView.class);
        // CSVERROR is handled by the servlet overload but not by this one, which returns false and
        // leaves the view untouched.
        assertFalse(AttachExceptionHandler.dealException(error("CSVERROR", "x"), other, "bos_svc_attachbill", "2NJ5XVVCMBCL"));
        verifyNoInteractions(other);
    }
}
