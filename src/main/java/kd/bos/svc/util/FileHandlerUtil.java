/*
 * Stages files on local disk, packs them into a zip, and removes stored attachments. Callers make
 * a unique working folder with createSaveDir and copy streams into it with flushToLocal. They then
 * call createZipForLocal, which walks the folder recursively and writes every file into one zip
 * under the system temp directory. The copy loop and the zip loop each use an 8 KB buffer of their
 * own, so concurrent callers don't share one. Deleting goes through tryPhyDelFile, which picks a
 * physical delete or the file service's delete by storage type.
 */
package kd.bos.svc.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.sdk.annotation.ScriptDeprecated;

@ScriptDeprecated
public class FileHandlerUtil {
	private static Log log = LogFactory.getLog(FileHandlerUtil.class);
	private static final String BOS_SVC_COMMON = "bos-svc-common";

	/**
	 * 创建交换存储文件夹（用于读取文件的缓存空间）
	 * @param dirName
	 * @return
	 */
	public static File createSaveDir(String dirName) {
		String userHome = System.getProperty("user.home");
		// The folder is user.home/dirName/ plus a random UUID, so two calls with the same dirName
		// never share a folder.
		String FILEPATH = FileUtils.cleanString(userHome + File.separator + dirName + File.separator);
	    File saveDir = new File(FILEPATH + UUID.randomUUID());
	    boolean mkdirsSuccess = true;
		// An existing folder counts as success; only a failed mkdirs raises the error, with the
		// base path as its argument.
		if (!saveDir.exists()) {
	        mkdirsSuccess = saveDir.mkdirs();
	    }
		if (!mkdirsSuccess) {
			throw new KDBizException(new ErrorCode("",
							ResManager.loadKDString("创建服务器缓存文件夹失败，请检查服务器路径权限%s", "FileHandlerUtil_1",
									BOS_SVC_COMMON, new Object[0])),
					new Object[] { FILEPATH });
		}
	    return saveDir;
	}

	/**
	 * 将数据流缓存写入文件（用于读取文件的缓存空间）
	 * @param fileName 文件名字(除后缀名)
	 * @param suffix 后缀名(.jar,.java..)
	 * @param in 文件的输入流
	 * @param saveDir 读取文件的缓存空间（文件夹）
	 * @param isCreateTempFile 是否在服务器临时路径下生成临时文件，true:是 false:否
	 */
	public static String flushToLocal(String fileName, String suffix, InputStream in, File saveDir, boolean isCreateTempFile) {
	       OutputStream fos = null;
		try {
			File file;
			if (isCreateTempFile) {
				// createTempFile puts a random part between name and suffix and needs a name of at
				// least three characters; the other branch keeps the exact name and overwrites any
				// file already there.
				file = File.createTempFile(fileName, suffix, saveDir);
			} else {
				file = new File(saveDir, fileName);
			}
			fos = new FileOutputStream(file);
			// This wrapper is never closed here, so the caller stays responsible for closing the
			// input stream.
			BufferedInputStream fis = new BufferedInputStream(in);
	        byte[] buffer = new byte[8192];
	        int len;
	        while ((len = fis.read(buffer)) != -1) {
	            fos.write(buffer, 0, len);
	        }
	        return file.getAbsolutePath();
		} catch (IOException e) {
			throw new KDException(e,
					new ErrorCode("", String.format(
									ResManager.loadKDString("将文件下载到缓存目录异常。", "FileHandlerUtil_2",
											BOS_SVC_COMMON, new Object[0])
									, e.getMessage())),
					new Object[0]);
		}finally {
            FileSecurityUtil.safeClose(fos);
        }
	}
	
	/**
	 * 压缩文件到zip包
	 * @param fileName
	 * @param suffix
	 * @param saveDir
	 * @param isCreateTempFile
	 */
	public static String createZipForLocal(String fileName, String suffix, File saveDir, boolean isCreateTempFile) {
		ZipOutputStream zipOutputStream = null;
		// A missing or empty folder is rejected before any zip file is created.
		if (!saveDir.isDirectory() || saveDir.listFiles() == null || saveDir.listFiles().length == 0) {
			throw new KDException(
					ResManager.loadKDString("本地缓存目录里没有文件", "FileHandlerUtil_3", BOS_SVC_COMMON, new Object[0]));
			}
		File tempZipFile;
		try {
			if (isCreateTempFile) {
				// As a temp file, the zip gets a random name in the default temp directory;
				// otherwise it is java.io.tmpdir/fileName and replaces any file already there.
				tempZipFile = File.createTempFile(fileName, suffix);
			} else {
				tempZipFile = new File(System.getProperty("java.io.tmpdir"), fileName);
			}
			zipOutputStream = new ZipOutputStream(new FileOutputStream(tempZipFile));
			// An empty base folder makes entry names relative to saveDir, so saveDir itself does
			// not appear as a folder in the zip.
			zip(saveDir.listFiles(), "", zipOutputStream);
		} catch (Exception e) {
			throw new KDException(e, new ErrorCode("", String.format(
							ResManager.loadKDString("生成压缩包失败：%s", "FileHandlerUtil_4",
									BOS_SVC_COMMON, new Object[0]),
							e.getMessage())),
					new Object[0]);
		} finally {
			FileSecurityUtil.safeClose(zipOutputStream);
		}
		return tempZipFile.getAbsolutePath();
	}

	/**
     * 递归压缩文件
     * @param files
     * @param baseFolder 压缩的基目录
     * @param zos zip文件输出流
     * @throws Exception
     */
	private static void zip(File[] files, String baseFolder, ZipOutputStream zos) throws Exception {
        FileInputStream fis = null;
        byte[] buffer = new byte[8192];
        for (File file : files) {
            if (file.isDirectory()) {
				// Subfolders add their name and "/" to the prefix, so b.txt inside folder a becomes
				// entry a/b.txt; empty folders produce no entry.
				zip(file.listFiles(), baseFolder + file.getName() + "/", zos);
				continue;
			}
			ZipEntry entry = new ZipEntry(baseFolder + file.getName());
            zos.putNextEntry(entry);
            try {
                fis = new FileInputStream(file);
                int count;
                while ((count = fis.read(buffer, 0, buffer.length)) != -1) {
                    zos.write(buffer, 0, count);
                }
                zos.closeEntry();
            } finally {
                if (fis != null) {
                    FileSecurityUtil.safeClose(fis);
                }
            }
        }
    }

     /**
      * description方法已过期,请使用tryPhyDelFile,该方法会产生垃圾文件
      * @param filePath
      */
    @Deprecated
     public static void tryDelFile(String filePath){
		// Failures are only logged, so the caller never learns whether the delete worked.
		FileService service = FileServiceFactory.getAttachmentFileService();
		 try {
				 if (StringUtils.isNotBlank(filePath)) {
					 service.delete(filePath);
				 }
		} catch (Exception e) {
			log.error(e);
		}
	    
	}
     /**
     * 尝试物理删除文件
     * @param filePath file.id磁盘文件路径
     */
    public static void tryPhyDelFile(String filePath){
 		if (StringUtils.isBlank(filePath)) {
			return;
 		}
 		// With the default storage class the file is removed physically; other storage uses the
 		// service's ordinary delete, and errors here are not caught.
 		boolean defaultAttachmentFileStorageClass = FileServiceFactory.isDefaultAttachmentFileStorageClass();
		if (defaultAttachmentFileStorageClass) {
			AttachmentFileService fileService = new AttachmentFileService();
			fileService.physicalDelete(filePath);
 		}else{
 			FileService fileService = FileServiceFactory.getAttachmentFileService();
 			fileService.delete(filePath);
 		}
       
 	}
}
