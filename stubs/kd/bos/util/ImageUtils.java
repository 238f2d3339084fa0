// Stand-in for the host platform's image helpers: scales (by a factor or to a size) and rotates
// images with java.awt, writing them in the format they were read in.
package kd.bos.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageUtils {
    public static void scale(InputStream in, OutputStream out, double scale) throws IOException {
        rotateAndscale(in, out, 0, scale);
    }

    public static void scale(InputStream in, OutputStream out, int width, int height) throws IOException {
        Object[] read = read(in);
        BufferedImage src = (BufferedImage) read[0];
        write(draw(src, width, height, new AffineTransform(
                (double) width / src.getWidth(), 0, 0, (double) height / src.getHeight(), 0, 0)), (String) read[1], out);
    }

    public static void rotateAndscale(InputStream in, OutputStream out, double degree, double scale) throws IOException {
        if (!(scale > 0)) {
            throw new IllegalArgumentException("scale must be positive: " + scale);
        }
        Object[] read = read(in);
        BufferedImage src = (BufferedImage) read[0];
        double radians = Math.toRadians(degree);
        double sin = Math.abs(Math.sin(radians));
        double cos = Math.abs(Math.cos(radians));
        int width = Math.max(1, (int) Math.round((src.getWidth() * cos + src.getHeight() * sin) * scale));
        int height = Math.max(1, (int) Math.round((src.getWidth() * sin + src.getHeight() * cos) * scale));
        AffineTransform transform = new AffineTransform();
        transform.translate(width / 2.0, height / 2.0);
        transform.rotate(radians);
        transform.scale(scale, scale);
        transform.translate(-src.getWidth() / 2.0, -src.getHeight() / 2.0);
        write(draw(src, width, height, transform), (String) read[1], out);
    }

    private static Object[] read(InputStream in) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(in)) {
            Iterator<ImageReader> readers = stream == null ? null : ImageIO.getImageReaders(stream);
            if (readers == null || !readers.hasNext()) {
                throw new IOException("not a readable image");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream);
                return new Object[] {reader.read(0), reader.getFormatName().toLowerCase()};
            } finally {
                reader.dispose();
            }
        }
    }

    private static BufferedImage draw(BufferedImage src, int width, int height, AffineTransform transform) {
        boolean alpha = src.getColorModel().hasAlpha();
        BufferedImage dest = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dest.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, transform, null);
        } finally {
            g.dispose();
        }
        return dest;
    }

    private static void write(BufferedImage image, String format, OutputStream out) throws IOException {
        if (!ImageIO.write(image, format, out)) {
            ImageIO.write(image, "png", out);
        }
    }
}
