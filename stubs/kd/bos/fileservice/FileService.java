// Stand-in for the host platform's file service: stores, serves and deletes files by path.
package kd.bos.fileservice;

import java.io.InputStream;

import kd.bos.fileservice.extension.FileServiceExt;

public interface FileService {
    /** Stores the item's stream under its path and gives back the path it was stored under. */
    String upload(FileItem item);

    InputStream getInputStream(String path);

    /** Takes the file out of service; its bytes stay behind in the recycle folder. */
    void delete(String path);

    FileServiceExt getFileServiceExt();
}
