/*
 * Makes image thumbnails in two ways. Small images go through ImageUtils, scaled by a numeric
 * factor (rotated as well when asked) or to a fixed width and height. Big images are decoded with
 * ImageIcon, redrawn onto a new RGB canvas of the target size and written out as PNG.
 */
package kd.bos.svc.util;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.ImageUtils;

import org.apache.commons.lang3.math.NumberUtils;

public class CompressUtil {


    public static void createThumbnailsForSmallImage(ByteArrayInputStream bis, ByteArrayOutputStream bos, String scale, Integer width, Integer height,double rotateDegree) throws IOException {
        // A scale string that parses as a number wins over width and height; for example, scale
        // "0.5" with width 100 ignores the width.
        if (StringUtils.isNotBlank(scale) && NumberUtils.isNumber(scale)) {
            // Rotation is applied only above one degree, so a rotateDegree of 0 or 1 just scales.
            if (rotateDegree>1) {
                ImageUtils.rotateAndscale(bis, bos, rotateDegree,Double.parseDouble(scale));
            }else {
                ImageUtils.scale(bis, bos, Double.parseDouble(scale));
            }
        }else if (width != null && height != null) {
            ImageUtils.scale( bis, bos,width, height);

        }else {
            // Reached when the scale is blank or not numeric and either dimension is missing.
            throw new IllegalArgumentException("params error: thumbnails scale is Illegal");
        }
    }

    public static void createThumbnailsForBigImage(OutputStream out, Integer widthDist,
                                                   Integer heightDist, Double rate, byte[] srcPicBytes) throws IOException {
        Graphics graphics = null;
        int srcWidth = 0;
        int srcHeight = 0;
        try {
            ImageIcon imageIcon = new ImageIcon(srcPicBytes);
            Image srcImage = imageIcon.getImage();
            srcWidth = imageIcon.getIconWidth();
            srcHeight = imageIcon.getIconHeight();
            // ImageIcon reports -1 or 0 when the bytes did not decode; then nothing is written,
            // though the stream is still closed.
            if (srcWidth != 0 && srcHeight != 0 && srcWidth != -1 && srcHeight != -1) {
                // A positive rate replaces the given size with one taken from the source: 800x600
                // at rate 0.25 gives 200x150, with the casts dropping any fraction.
                if (rate != null && rate > 0) {
                    widthDist = (int) (srcWidth * rate);
                    heightDist = (int) (srcHeight * rate);
                }
                // TYPE_INT_RGB has no alpha channel, so transparent areas of the source are not
                // kept.
                BufferedImage bufferedImage = new BufferedImage(widthDist, heightDist, BufferedImage.TYPE_INT_RGB);
                graphics = bufferedImage.getGraphics();
                graphics.drawImage(srcImage, 0, 0, widthDist, heightDist, null);
                ImageIO.write(bufferedImage, "png",out);
                srcImage.flush();
                bufferedImage.flush();
            }
        } finally {
            if(graphics != null) {
                graphics.dispose();
            }
            // The caller's stream is closed here on every path, so it cannot be written to after
            // this call.
            out.close();
        }
    }
}
