/*
 * Stores generated print output and returns download addresses, using either the temporary-file
 * cache or the attachment file server. PDF bytes go through saveAsPrintTempUrl, which writes a
 * temporary file and registers it as a temporary print task so the print download endpoint can
 * reach it by task and attach id. Other byte content goes straight into the temp file cache, with
 * a check record kept in the shared region cache. Temp files are addressed by a
 * 'configKey=..&id=..' string, which getFileInputStream later parses to decide where to read from.
 * Permanent files are uploaded under a directory built per tenant, account, month and user.
 */
package kd.bos.svc.util.print;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.url.UrlService;
import kd.bos.util.FileUtils;

/**
 * 负责打印的文件操作
 */
public class PrintFileUtil {

	/**
	 * PrtTaskResultServiceHelper opens the same region name, so the check records written here
	 * share it with temporary task results; only the PrintCheckId: key prefix tells them apart.
	 */
	private static final DistributeSessionlessCache distributeCache = AclAdapter.getCacheService().getDistributeSessionlessCache("CachePrtRegion");

	private static final Log log = LogFactory.getLog(PrintFileUtil.class);


	public static String normalize(String fileUrl) {
		return FileUtils.checkFileUrl(fileUrl);
	}

	/**
	 * 将字节保存为临时文件并返回下载地址
	 * @param fileName 文件名
	 * @param appId 应用id
	 * @param formId 表单id
	 * @param pdfByte pdf
	 * @return 返回临时文件的下载地址
	 */
	public static String byteToTempUrl(String fileName, String appId, String formId, byte[] pdfByte) {
		// Defaults to an absolute URL.
		return byteToTempUrl(fileName, appId, formId, pdfByte, true);
	}

	public static String byteToTempUrl(String fileName, String appId, String formId, byte[] pdfByte, boolean isFullPath) {
		// Null or empty content yields null, and no file or cache entry is created.
		if (pdfByte == null || pdfByte.length <= 0) {
			return null;
		}
		// Only names ending in lower-case .pdf take the print-task path, so 'a.PDF' falls through
		// to the plain temp-file branch; appId and formId are not recorded on the PDF path.
		if (fileName.endsWith(".pdf")) {
			return saveAsPrintTempUrl(new ByteArrayInputStream(pdfByte), fileName, isFullPath);
		}

		// The returned map supplies the configKey and id that address the file, kept with the same
		// 7200 timeout that saveAsPrintTempUrl uses.
		Map<String, String> cp = CacheFactory.getCommonCacheFactory().getTempFileCache().save(fileName, pdfByte, 7200);
		Map map = new HashMap();
		map.put("userId", RequestContext.get().getUserId());
		map.put("formId", formId);
		map.put("appId", appId);

		// Keys the owner, form and app by the temp file id, the same id that appears in the
		// download URL, with the same 7200 lifetime as the file.
		distributeCache.put("PrintCheckId:" + cp.get("id"), SerializationUtils.toJsonString(map), 7200);
		String url = "tempfile/%s.do?configKey=%s&id=%s";
		url = String.format(url, new Object[]{"download", cp.get("configKey"), cp.get("id")});
		// With isFullPath false the caller gets a path relative to the web context, such as
		// 'tempfile/download.do?configKey=k&id=7'; otherwise the domain context URL is prefixed
		// with exactly one slash between the two.
		if (!isFullPath) {
			return url;
		} else {
			String fullPath = UrlService.getDomainContextUrl();
			String downloadUrl;
			if (fullPath.endsWith("/")) {
				downloadUrl = fullPath + url;
			} else {
				downloadUrl = fullPath + "/" + url;
			}
			return downloadUrl;
		}
	}

	/**
	 * Both taskId and attachId are fresh long ids, and the returned URL is relative or absolute
	 * according to isFullPath, as in byteToTempUrl.
	 */
	public static String saveAsPrintTempUrl(InputStream in, String fileName, boolean isFullPath) {
		PrtTaskResult taskResult = new PrtTaskResult();
		String taskId = String.valueOf(ID.genLongId());
		taskResult.setTaskId(taskId);
		taskResult.setTemp(true);
		// Disk type 2 is the code getFileInputStream reads as temporary-file storage.
		taskResult.setDiskType("2");
		taskResult.setUserId(RequestContext.get().getUserId());
		taskResult.setTaskName("task-" + fileName);
		// The 'configKey=..&id=..' handle becomes the attachment's file path, so
		// getFileInputStream can parse it back later; the file lives 7200 seconds.
		String path = saveInputStream2TempFile(fileName, in, 7200);

		String attachId = String.valueOf(ID.genLongId());
		PrtTaskResult.Attach attach = new PrtTaskResult.Attach();
		attach.setAttachId(attachId);
		attach.setFileName(fileName);
		attach.setFilePath(path);
		taskResult.addAttach(attach);

		// Because the task is flagged temporary, this writes it to the shared region cache under
		// taskId instead of the database.
		PrtTaskResultServiceHelper.savePrtResult(taskResult);
		String url = "print/download.do?tempAttach=true&taskId=%s&attachId=%s";
		url = String.format(url, new Object[]{taskId, attachId});

		if (!isFullPath) {
			return url;
		} else {
			String fullPath = UrlService.getDomainContextUrl();
			String downloadUrl;
			if (fullPath.endsWith("/")) {
				downloadUrl = fullPath + url;
			} else {
				downloadUrl = fullPath + "/" + url;
			}

			return downloadUrl;
		}
	}

	/**
	 * Prefers the client's full context path from the request and falls back to the tenant's
	 * domain URL, then appends a trailing '/' when one is missing.
	 */
	public static String getDomainContextUrl() {
		String fullPath = RequestContext.get().getClientFullContextPath();
		if (fullPath == null) {
			fullPath = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
		}

		if (!fullPath.endsWith("/")) {
			fullPath = fullPath + "/";
		}

		return fullPath;
	}

	/**
	 * 获取存储在文件服务器或临时文件的文件流，inputstream，使用后需要关闭
	 * @param filePath
	 * @param fileStorageType 2=临时文件，其他=文件服务器
	 * @return
	 */
	public static InputStream getFileInputStream(String filePath, String fileStorageType) {
		// Type 2 reads from the temporary-file cache; any other value, null included, reads the
		// path from the attachment file server.
		if ("2".equals(fileStorageType)) {
			TempFileCacheDownloadable cache = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
			Map<String,String> param = parsePath(filePath);

			try {
				TempFileCacheDownloadable.Content content = cache.get(param.get("configKey"), param.get("id"));
				// An unknown or expired entry returns null instead of throwing.
				if (content == null) {
					return null;
				}
				return content.getInputStream();
			} catch (Exception e) {
				log.error("临时文件获取失败，filePath={}", filePath, e);
				throw new KDBizException("file is not exist or is expired.");
			}
		} else  {
			return FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
		}
	}

	/**
	 * 获取文件服务器或临时文件的文件流，inputstream，使用后需要关闭
	 * @param filePath 文件路径
	 * @return
	 */
	public static InputStream getFileInputStream(String filePath) {
		// Infers the storage from the path's shape: 'configKey=k&id=7' parses to pairs and is read
		// as a temp file, while '/t/a/printfile/x.pdf' has no '=' and parses to an empty map, so
		// it is read from the file server.
		Map<String,String> param = parsePath(filePath);
		if (!param.isEmpty()) {
			return getFileInputStream(filePath, "2");
		}
		return getFileInputStream(filePath, "0");
	}

	/**
	 * @param fileName
	 * @param inputStream
	 * @param timeout 失效时间，单位s
	 * @return 返回在服务器的文件路径
	 */
	public static String saveInputStream2TempFile(String fileName, InputStream inputStream, int timeout) {
		Map<String, String> cp = CacheFactory.getCommonCacheFactory().getTempFileCache().save(fileName, inputStream, timeout);
		// This handle is what gets stored as a file path and later split by parsePath.
		return String.format("configKey=%s&id=%s", cp.get("configKey"), cp.get("id"));
	}

	/**
	 * 将byte存入文件服务器
	 * @param fileFullName 文件名
	 * @param pdfByte
	 * @return 返回在服务器的文件路径
	 */
	public static String bytesToFileUrl(String fileFullName, byte[] pdfByte) {
		return saveInputStream2FileServer(fileFullName, new ByteArrayInputStream(pdfByte));
	}

	public static String saveInputStream2FileServer(String fileFullName, InputStream inputStream) {
		String baseDir = genFilePath();
		// fileFullName must contain a '.', otherwise substring(-1) throws; only the extension is
		// kept, so 'report.pdf' is stored as '<baseDir><random uuid>.pdf', while the original name
		// goes into the file item.
		String suffix = fileFullName.substring(fileFullName.lastIndexOf('.'));
		String fileName = UUID.randomUUID() + suffix;
		FileItemExt fileItem = FileServerUtil.createFileItem(fileFullName, baseDir + fileName, inputStream, FileSource.PRINT_TPL);
		fileItem.setCreateNewFileWhenExists(true);
		return FileServiceFactory.getAttachmentFileService().upload(fileItem);
	}

	/**
	 * Builds '/tenant/account/printfile/yyyyMM/user/' from the current or a newly created request
	 * context; for example tenant t1, account a1 and user 42 give '/t1/a1/printfile/<yyyyMM>/42/'.
	 */
	private static String genFilePath() {
		Calendar cale = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM");
		String dateStr = simpleDateFormat.format(cale.getTime());
		RequestContext rc = RequestContext.getOrCreate();
		String baseDir = "/%s/%s/printfile/%s/%s/";
		baseDir = String.format(baseDir, rc.getTenantId(), rc.getAccountId(), dateStr, rc.getCurrUserId());
		return baseDir;
	}

	// 解析 key=value&key=value 形式的路径参数，格式不符时返回空map
	private static Map<String,String> parsePath(String path){
		try {
			// Only p[0] and p[1] of each pair are kept, so 'a=b=c' maps a to b; a pair with no
			// value, such as 'id=' or 'x', throws inside the try, and so does a null path, and
			// each of these empties the whole result.
			String[] pairs = path.split("&");
			Map m = new HashMap(pairs.length);
			for (int i = 0; i < pairs.length; i++) {
				String pair = pairs[i];
				String[] p = pair.split("=");
				m.put(p[0], p[1]);
			}
			return m;
		} catch (Exception e) {
		}
		return Collections.emptyMap();
	}
}
