/*
 * Unit tests for ImageActionUtils that call its static helpers directly. The first test covers
 * recognising images from a stream's leading bytes while a shared counter tracks calls in
 * progress. It checks that the counter is back at zero after a run of accepted and rejected
 * streams, and that a counter already at 30 makes the call throw. The second test traces file
 * names and paths through the helpers that derive a content type and a thumbnail path.
 */
package kd.bos.web.actions.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;

class ImageActionUtilsTest {

    /**
     * Gives a stream of the given values, each cut to one byte, followed by four zero bytes of
     * padding.
     */
    private static ByteArrayInputStream bytes(int... values) {
        byte[] data = new byte[values.length + 4];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return new ByteArrayInputStream(data);
    }

    @Test
    void imagesAreRecognisedWithinTheConcurrencyLimit() throws IOException {
        AtomicInteger running = new AtomicInteger();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayInputStream pngStream = new ByteArrayInputStream(png.toByteArray());
        assertTrue(ImageActionUtils.isImage(pngStream, running));
        // The PNG must still decode after isImage has looked at it, so the check has to leave the
        // stream readable as an image.
        assertNotNull(ImageIO.read(pngStream));
        // JPEG (FF D8 FF), GIF89a and BM bitmap signatures are each accepted, while plain text is
        // rejected.
        assertTrue(ImageActionUtils.isImage(bytes(0xFF, 0xD8, 0xFF, 0xE0), running));
        assertTrue(ImageActionUtils.isImage(bytes('G', 'I', 'F', '8', '9', 'a'), running));
        assertTrue(ImageActionUtils.isImage(bytes('B', 'M', 0x36), running));
        assertFalse(ImageActionUtils.isImage(new ByteArrayInputStream("just text".getBytes(StandardCharsets.UTF_8)), running));
        assertEquals(0, running.get());

        AtomicInteger busy = new AtomicInteger(30);
        // With 30 already counted as running, the call throws KDException and the counter stays at
        // 30.
        assertThrows(KDException.class, () -> ImageActionUtils.isImage(bytes('B', 'M'), busy));
        assertEquals(30, busy.get());
    }

    @Test
    void contentTypesAndThumbnailPaths() {
        // The type comes from the last extension, matched regardless of case, so a.b.png gives
        // image/png. A name with no extension falls back to image/jpeg.
        assertEquals("image/jpeg", ImageActionUtils.getImageContentType("a.JPG"));
        assertEquals("image/png", ImageActionUtils.getImageContentType("a.b.png"));
        assertEquals("image/tiff", ImageActionUtils.getImageContentType("scan.tif"));
        assertEquals("image/jpeg", ImageActionUtils.getImageContentType("photo"));

        // Doubled slashes collapse, and _thumbnails_ plus the size goes before the extension. A
        // separately given file name is joined to the directory and keeps its own case, e.g. a//b/
        // with x.PNG and size s gives a/b/x_thumbnails_s.PNG.
        assertEquals("a/b/x_thumbnails_small.png", ImageActionUtils.processThumbnailsPath("a//b/x.png", "small", null));
        assertEquals("a/b/x_thumbnails_s.PNG", ImageActionUtils.processThumbnailsPath("a//b/", "s", "x.PNG"));
        // An empty size leaves the path unchanged, and a non-image extension such as txt is
        // rejected with the NOSUPPORT_PICTURE_FORMAT error code.
        assertEquals("a/b/x.jpeg", ImageActionUtils.processThumbnailsPath("a/b/x.jpeg", "", null));
        KDBizException e = assertThrows(KDBizException.class, () -> ImageActionUtils.processThumbnailsPath("a/x.txt", "s", null));
        assertEquals("NOSUPPORT_PICTURE_FORMAT", e.getErrorCode().getCode());
    }
}
