/*
 * Maps attachment-related KDException error codes to a client reaction, either by writing to an
 * HTTP servlet response or by showing an error notification on a form view. Each dealException
 * overload tests the code predicates in a fixed order and returns TRUE once it has handled the
 * exception, which tells the caller to stop. FALSE means nothing was written or shown, so the
 * caller must still deal with the exception. Every predicate compares the error code string
 * exactly and treats a missing error code as no match.
 */
package kd.bos.attachment.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.web.actions.utils.FilePremissionUtil;

public class AttachExceptionHandler {

    /**
     * Checks run in order and the first match wins, so an exception whose code matches none leaves
     * the response untouched. A permission failure gets a plain localized message and an illegal
     * path becomes HTTP 400. CSV, picture-format and file-check errors are wrapped as a JSON
     * object with status "error" and the exception message as its description.
     */
    public static Boolean dealException(KDException e, HttpServletResponse response) throws IOException {
        Boolean needReturn = Boolean.FALSE;
        if (noPermissionException(e)) {
            String errorMessage = ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0]);
            ActionUtil.writeResponseJson(response, errorMessage);
            needReturn = Boolean.TRUE;
        } else if (illegalPathException(e)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "ILLEGAL_PATH");
            needReturn = Boolean.TRUE;
        } else if (csvErrorException(e) || notSupportPictureFormatException(e) || checkFileErrorException(e)) {
            Map<String, String> result = new HashMap<>();
            result.put("status", "error");
            result.put("description", e.getMessage());
            String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseJson(response, jsonResult);
            needReturn = Boolean.TRUE;
        } else if (InvalidPathException(e) || TimeOutException(e)) {
            ActionUtil.writeResponseJson(response, e.getMessage());
            needReturn = Boolean.TRUE;
        } else if (UploadFailedException(e)) {
            String errorMessage = ResManager.loadKDString("上传失败，当前文件已损坏。", "AttachmentAction_36", "bos-attachment", new Object[0]);
            Map<String, String> result = new HashMap<>();
            result.put("status", "error");
            result.put("description", errorMessage);
            String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseJson(response, jsonResult);
            needReturn = Boolean.TRUE;
        }
        return needReturn;
    }

    /**
     * This form-view counterpart handles only the permission and illegal-path codes. Every other
     * code returns FALSE, so the caller must report it.
     */
    public static Boolean dealException(KDException e, IFormView view, String entityNum, String permItem) {
        Boolean needReturn = Boolean.FALSE;
        if (noPermissionException(e)) {
            // The tip text is built from the entity number and permission item passed in by the
            // caller.
            view.showErrorNotification(FilePremissionUtil.genNoPermissionTips(entityNum, permItem));
            needReturn = Boolean.TRUE;
        } else if (illegalPathException(e)) {
            view.showErrorNotification(ResManager.loadKDString("系统检测到删除图片的路径非法，禁止删除。", "AttachExceptionHandler_1", "bos-svc-common", new Object[0]));
            needReturn = Boolean.TRUE;
        }
        return needReturn;
    }

    /**
     * The check is null-safe on the error code but not on e itself. The comparison is exact and
     * case-sensitive, as in every predicate below.
     */
    public static Boolean noPermissionException(KDException e) {
        return e.getErrorCode() != null && "NO Permission!".equals(e.getErrorCode().getCode());
    }

    public static Boolean illegalPathException(KDException e) {
        return e.getErrorCode() != null && "ILLEGAL_PATH".equals(e.getErrorCode().getCode());
    }

    public static Boolean csvErrorException(KDException e) {
        return e.getErrorCode() != null && "CSVERROR".equals(e.getErrorCode().getCode());
    }

    public static Boolean checkFileErrorException(KDException e) {
        return e.getErrorCode() != null && "CHECK_FILE_ERROR".equals(e.getErrorCode().getCode());
    }

    public static Boolean notSupportPictureFormatException(KDException e) {
        return e.getErrorCode() != null && "NOSUPPORT_PICTURE_FORMAT".equals(e.getErrorCode().getCode());
    }

    /**
     * This differs from illegalPathException, which matches another code. Here the result is the
     * raw message body rather than HTTP 400.
     */
    public static Boolean InvalidPathException(KDException e) {
        return e.getErrorCode() != null && "Invalid Path!".equals(e.getErrorCode().getCode());
    }

    public static Boolean TimeOutException(KDException e) {
        return e.getErrorCode() != null && "timeout!".equals(e.getErrorCode().getCode());
    }

    public static Boolean UploadFailedException(KDException e) {
        return e.getErrorCode() != null && "bos.uploadFailed".equals(e.getErrorCode().getCode());
    }


}
