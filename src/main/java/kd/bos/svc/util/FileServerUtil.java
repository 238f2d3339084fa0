/*
 * Builds FileItemExt objects that describe an upload: a name, a relative path, the content stream
 * and its FileSource. The overloads all narrow to the five-argument form, which leaves the encrypt
 * flag alone unless asked to turn it off. The seven-argument form also sets the app, form and page
 * ids. fileItem2Ext copies a plain FileItem into the extended type.
 */
package kd.bos.svc.util;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import kd.bos.fileservice.FileItem;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;

import org.apache.commons.beanutils.BeanUtils;

public class FileServerUtil {

	/***
	 * 创建FileItemExt对象。源文件会自动加密。
	 * @param fileName      文件名   
	 * @param path          文件存储路径（相对路径）  
	 * @param in            文件流   
	 * @param fileSource    文件来源  
	 * @return              文件对象
	 */
	public static FileItemExt createFileItem(String fileName, String path, InputStream in, FileSource fileSource) {
		return createFileItem(fileName, path, in, fileSource, false);
	}
	
	/***
	 * 创建FileItemExt对象。可以不对源文件自动加密。
	 * @param fileName        文件名   
	 * @param path            文件存储路径（相对路径）  
	 * @param in              文件流   
	 * @param fileSource      文件来源  
	 * @param forceNotEncrypt 是否不对源文件进行自动加密
	 * @return                文件对象
	 */
	public static FileItemExt createFileItem(String fileName, String path, InputStream in, FileSource fileSource, boolean forceNotEncrypt) {
		FileItemExt fileItemExt = new FileItemExt(fileName, path, in);
		fileItemExt.setSource(fileSource);
		if (forceNotEncrypt) {
			// Encrypt is stored as the text "false"; when forceNotEncrypt is false the flag is
			// never set, so the item keeps the default of a new FileItemExt.
			fileItemExt.setEncrypt(String.valueOf(false));
		}
		return fileItemExt;
	}

	/***
	 * 创建FileItemExt对象。源文件会自动加密。
	 * @param fileName      文件名
	 * @param path          文件存储路径（相对路径）
	 * @param in            文件流
	 * @param fileSource    文件来源
	 * @param appId         来源应用id
	 * @param fId           来源表单id
	 * @param pageId        来源页面id
	 * @return              文件对象
	 */
	public static FileItem createFileItem(String fileName, String path, InputStream in, FileSource fileSource,
			String appId, String fId, String pageId) {
		// Always passes false, so this form never turns encryption off.
		FileItemExt fileItem = createFileItem(fileName, path, in, fileSource, false);
		fileItem.setAppId(appId);
		fileItem.setFId(fId);
		fileItem.setPageId(pageId);
		return fileItem;
	}
	
	public static FileItemExt fileItem2Ext(FileItem fileItem) throws InvocationTargetException, IllegalAccessException {
		FileItemExt fileItemExt = new FileItemExt(null, null, null);
		// BeanUtils takes the target first and the source second; only properties both types
		// expose through matching accessors are copied.
		BeanUtils.copyProperties(fileItemExt, fileItem);
		return fileItemExt;
	}
}
