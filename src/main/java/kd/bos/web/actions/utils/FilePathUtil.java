/*
 * Cleans a requested file path before it is resolved. dealPathParam strips trailing auth parameters
 * and version suffixes, then rejects traversal and markup sequences. dealPath runs that step,
 * resolves the result through the image or attachment file service extension, and checks the
 * resolved path again. getFileExt stands apart.
 */
package kd.bos.web.actions.utils;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FilePathUtil
{
  /**
   * Substrings rejected anywhere in a path, matched by plain case-sensitive containment.
   */
  private static String[] illegalChars = { "../", "..\\", "<", ">", "\"" };
  private static Log log = LogFactory.getLog(FilePathUtil.class);

  public static String dealPathParam(String path) {
    // Cutting at lastIndexOf removes only from the final occurrence, so "a&kdedcba=x&kdedcba=y"
    // keeps "a&kdedcba=x".
    if (path.contains("&kdedcba=")) {
      path = path.substring(0, path.lastIndexOf("&kdedcba="));
    }
    if (path.contains("&kd_auth_code=")) {
      path = path.substring(0, path.lastIndexOf("&kd_auth_code="));
    }

    // The "1.0" form must be replaced first, otherwise removing "?v=1" would leave ".0" behind.
    if (path.contains("?v=1")) {
      path = path.replace("?v=1.0", "");
      path = path.replace("?v=1", "");
    }
    if (path.contains("?v=0.5")) {
      path = path.replace("?v=0.5", "");
    }
    if (containsIllegalChar(path).booleanValue()) {
      throw new KDException(new ErrorCode("ILLEGAL_PATH", "PATH_CONTAINS_ILLEGAL_CHAR"), new Object[0]);
    }
    return path;
  }

  public static String dealPath(String path, String source) {
    path = dealPathParam(path);
    if ("image".equals(source)) {
      path = FileServiceExtFactory.getImageFileServiceExt().getRealPath(path);
    }
    else {
      path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
    }
    log.info("kd.bos.web.actions.utils.FilePathUtil.dealPath：" + path);
    // The path returned by the extension was not covered by the first check, so it is checked
    // again here.
    if (containsIllegalChar(path).booleanValue()) {
      throw new KDException(new ErrorCode("ILLEGAL_PATH", "PATH_CONTAINS_ILLEGAL_CHAR"), new Object[0]);
    }
    return path;
  }

  private static Boolean containsIllegalChar(String path) {
    if (path == null)
      return Boolean.valueOf(false);
    for (String s : illegalChars) {
      if (path.contains(s)) {
        return Boolean.valueOf(true);
      }
    }
    return Boolean.valueOf(false);
  }

  public static String getFileExt(String filename)
  {
    if ((filename != null) && (filename.contains(".")) && (!filename.endsWith("."))) {
      return filename.substring(filename.lastIndexOf(".") + 1);
    }
    return filename;
  }
}
