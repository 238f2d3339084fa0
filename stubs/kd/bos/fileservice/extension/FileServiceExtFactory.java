// Stand-in for the host platform's file-service extension factory: the extensions of the
// attachment and image file services.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
    private static final FileServiceExt ATTACH = new FileServiceExt();
    private static final FileServiceExt IMAGE = new FileServiceExt();

    public static FileServiceExt getAttachFileServiceExt() {
        return ATTACH;
    }

    public static FileServiceExt getImageFileServiceExt() {
        return IMAGE;
    }
}
