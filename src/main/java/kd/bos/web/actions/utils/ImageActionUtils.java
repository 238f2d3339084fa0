/*
 * Image helpers that share no state beyond the log and the resource group used for localized
 * messages. isImage throttles concurrent checks with a caller-supplied counter, tests the stream
 * with ImageValidator and falls back to ImageIO decoding. getImageContentType maps a file-name
 * extension to a MIME type. processThumbnailsPath checks a path's image extension and builds a
 * thumbnail path from it.
 */
package kd.bos.web.actions.utils;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang.StringUtils;

/**
 * <p>描述: ImageAction工具类
 */
public class ImageActionUtils {
    private static final Log log = LogFactory.getLog(ImageActionUtils.class);

    private static final String BOS_PICTURE = "bos-picture";

    /**
     * 预览图并发处理
     */
    public static boolean isImage(InputStream inputStream, AtomicInteger atomicInteger) {
        Image image = null;
        try {
            // The counter is raised before the limit check and lowered in finally, so a rejected
            // call also restores it; with 30 calls in progress, the 31st throws.
            if (atomicInteger.incrementAndGet() > 30) {
                throw new KDException(new ErrorCode("limit_image_upload_thread_numbers!", ResManager.loadKDString("超过图片并发上传限制，请稍后再试。", "ImageAction_8", BOS_PICTURE)));
            }
            // When ImageValidator does not accept the stream, ImageIO gets a chance; a null result
            // means no registered reader could decode it.
            if (ImageValidator.isImage(inputStream)) {
                return true;
            }
            image = ImageIO.read(inputStream);
            return image != null;
        } catch (IOException ex) {
            // Read failures are logged and reported as not an image rather than rethrown.
            log.error("kd.bos.web.actions.ImageAction.checkImage", ex);
            return false;
        } finally {
            atomicInteger.decrementAndGet();
        }
    }

    /**
     * 获取图片 ContentType
     *
     * @param fileName 文件名
     */
    public static String getImageContentType(String fileName) {
        // With no dot, lastIndexOf gives -1, so the whole name becomes the extension; for example
        // "photo" falls through to image/jpeg.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        if (ext.equalsIgnoreCase("jpeg")) {
            return "image/jpeg";
        } else if (ext.equalsIgnoreCase("jpg")) {
            return "image/jpeg";
        } else if (ext.equalsIgnoreCase("jpe")) {
            return "image/jpe";
        } else if (ext.equalsIgnoreCase("jfif")) {
            return "image/jfif";
        } else if (ext.equalsIgnoreCase("gif")) {
            return "image/gif";
        } else if (ext.equalsIgnoreCase("bmp")) {
            return "image/bmp";
        } else if (ext.equalsIgnoreCase("dib")) {
            return "image/dib";
        } else if (ext.equalsIgnoreCase("png")) {
            return "image/png";
        } else if (ext.equalsIgnoreCase("rle")) {
            return "image/rle";
        } else if (ext.equalsIgnoreCase("emf")) {
            return "image/x-emf";
        } else if (ext.equalsIgnoreCase("pcx")) {
            return "image/x-pcx";
        } else if (ext.equalsIgnoreCase("dcx")) {
            return "application/x-dcx";
        } else if (ext.equalsIgnoreCase("pic")) {
            return "image/pict";
        } else if (ext.equalsIgnoreCase("tga")) {
            return "image/x-tga";
        } else if (ext.equalsIgnoreCase("tif")) {
            return "image/tiff";
        } else {
            // Any extension not listed defaults to image/jpeg.
            return ext.equalsIgnoreCase("wmf") ? "image/x-wmf" : "image/jpeg";
        }
    }

    /**
     * 获取缩略图文件路径
     */
    public static String processThumbnailsPath(String srcPath, String thumbnailsTag, String fileName) {
        List<String> supportFormat = Arrays.asList(".bmp", ".gif", ".jpg", ".png", ".jpeg");
        boolean isMatch = true;
        // Double slashes collapse first. A path without any dot is treated as a directory:
        // fileName is appended and checked instead, so "a//b/" plus "x.PNG" gives "a/b/x.PNG".
        String distPath = srcPath.replace("//", "/");
        if (!distPath.contains(".")) {
            distPath = String.format("%s%s", distPath, fileName);
            isMatch = supportFormat.stream().anyMatch(format -> fileName.toLowerCase(Locale.ENGLISH).endsWith(format));
        } else {
            // Otherwise the original srcPath must end with a supported extension, compared in
            // lower case.
            isMatch = supportFormat.stream().anyMatch(format -> srcPath.toLowerCase(Locale.ENGLISH).endsWith(format));
        }
        if (!isMatch) {
            String msgformat = ResManager.loadKDString("仅支持上传图片文件类型：%s", "ImageAction_2", BOS_PICTURE);
            String msg = String.format(msgformat, StringUtils.join(supportFormat.toArray()));
            throw new KDBizException(new ErrorCode("NOSUPPORT_PICTURE_FORMAT", msg));
        }
        // ext keeps its dot, so "a/b/x.png" with tag "small" becomes "a/b/x_thumbnails_small.png";
        // a blank tag returns the normalized path unchanged.
        String ext = distPath.substring(kd.bos.dataentity.utils.StringUtils.lastIndexOf(distPath, "."));
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(thumbnailsTag)) {
            String prefix = distPath.substring(0, kd.bos.dataentity.utils.StringUtils.lastIndexOf(distPath, "."));
            distPath = String.format("%s_thumbnails_%s%s",prefix, thumbnailsTag, ext);
        }
        return distPath;
    }
}
