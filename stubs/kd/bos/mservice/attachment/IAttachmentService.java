// Stand-in for the host platform's attachment service: whether file and temp-file permissions are
// checked at all.
package kd.bos.mservice.attachment;

public interface IAttachmentService {
    boolean checkFilePermission();

    boolean checkTempFilePermission();
}
