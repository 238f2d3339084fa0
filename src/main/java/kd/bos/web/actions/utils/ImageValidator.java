/*
 * Tells image streams by their leading magic bytes (JPEG, PNG, GIF, BMP). The stream is read
 * under mark/reset, so it is left where it was for the next reader; a stream without mark
 * support is not read at all and counts as not recognised.
 */
package kd.bos.web.actions.utils;

import java.io.IOException;
import java.io.InputStream;

public class ImageValidator {

    private static final int[][] MAGIC = {
        {0xFF, 0xD8, 0xFF},                             // JPEG
        {0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A}, // PNG
        {'G', 'I', 'F', '8', '7', 'a'},                 // GIF
        {'G', 'I', 'F', '8', '9', 'a'},
        {'B', 'M'}                                      // BMP
    };

    public static boolean isImage(InputStream inputStream) throws IOException {
        if (!inputStream.markSupported()) {
            return false;
        }
        byte[] head = new byte[8];
        int read = 0;
        inputStream.mark(head.length);
        try {
            int n;
            while (read < head.length && (n = inputStream.read(head, read, head.length - read)) > 0) {
                read += n;
            }
        } finally {
            inputStream.reset();
        }
        for (int[] magic : MAGIC) {
            if (startsWith(head, read, magic)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWith(byte[] head, int length, int[] magic) {
        if (length < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if ((head[i] & 0xFF) != magic[i]) {
                return false;
            }
        }
        return true;
    }
}
