// Stand-in for the host platform's extended file item: a file item with its source and whether
// the stored file is encrypted ("true"/"false"; null leaves it to the file service's default).
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

public class FileItemExt extends FileItem {
    private FileSource source;
    private String encrypt;

    public FileItemExt(String fileName, String path, InputStream inStream) {
        super(fileName, path, inStream);
    }

    public FileSource getSource() {
        return source;
    }

    public void setSource(FileSource source) {
        this.source = source;
    }

    public String getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }
}
