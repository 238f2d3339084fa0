package kd.bos.attachment.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * 文件流安全处理
 */
public class FileSecurityUtil {

    /**
     * Closes the stream; a null stream or a failing close is ignored.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException | RuntimeException e) {
            // nothing to do: the stream is given up either way
        }
    }
}
