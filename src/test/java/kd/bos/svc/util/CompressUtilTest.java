/*
 * Tests CompressUtil's thumbnails on generated PNGs, reading the sizes back with ImageIO. The
 * small-image path scales by a ratio string, or falls back to a fixed size, and can rotate. The
 * big-image path redraws at a rate and closes the output stream even when the input cannot be
 * read.
 */
package kd.bos.svc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class CompressUtilTest {

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static int[] size(byte[] image) throws IOException {
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(image));
        return new int[] {read.getWidth(), read.getHeight()};
    }

    /**
     * Always feeds a 400x200 source image.
     */
    private static int[] small(String scale, Integer width, Integer height, double rotate) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CompressUtil.createThumbnailsForSmallImage(new ByteArrayInputStream(png(400, 200)), out, scale, width, height, rotate);
        return size(out.toByteArray());
    }

    @Test
    void smallImageScalesRotatesAndRejectsBadParams() throws IOException {
        // A valid scale wins over width and height: 400x200 at 0.5 gives 200x100.
        assertEquals("[200, 100]", java.util.Arrays.toString(small("0.5", 30, 20, 0)));
        // A 90-degree rotation swaps the scaled sides: 200x100 becomes 100x200.
        assertEquals("[100, 200]", java.util.Arrays.toString(small("0.5", null, null, 90)));
        // A non-numeric scale such as "big" falls back to the explicit 30x20.
        assertEquals("[30, 20]", java.util.Arrays.toString(small("big", 30, 20, 0)));
        // An empty scale with only a width and no height is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> small("", 30, null, 0));
    }

    /**
     * Records close without discarding its bytes, so the test can read the output after
     * CompressUtil has closed the stream.
     */
    static class ClosingStream extends ByteArrayOutputStream {
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    void bigImageIsRedrawnAtRateAndStreamClosed() throws IOException {
        ClosingStream out = new ClosingStream();
        CompressUtil.createThumbnailsForBigImage(out, 10, 10, 0.25, png(800, 600));
        // A rate of 0.25 on 800x600 gives 200x150; the two 10 arguments do not set the output size
        // here.
        assertEquals("[200, 150]", java.util.Arrays.toString(size(out.toByteArray())));
        assertTrue(out.closed);

        ClosingStream bad = new ClosingStream();
        // Unreadable input writes nothing and throws nothing, and the stream is still closed.
        CompressUtil.createThumbnailsForBigImage(bad, 10, 10, 0.25, "not an image".getBytes());
        assertEquals(0, bad.size());
        assertTrue(bad.closed);
    }
}
