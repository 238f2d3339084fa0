/*
 * Records which business bills refer to a stored file, as rows of bos_bill_file_mapping keyed by
 * resolved path, entity number, app id and bill key. Callers pass either ready AttachmentInfo
 * lists or only a path. The path variant runs on the attachment pool. It saves a syncing
 * placeholder, then gathers references from bos_attachment (panels) and from the bd_attachment
 * reference list (fields). It passes them to write and deletes the placeholder by its saved keys.
 * All saving goes through write, which resolves paths, clears keyless history rows, skips
 * duplicates and saves in one batch.
 */
package kd.bos.attachment.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.SyncStatus;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;

/**
 * Holds only static helpers and constants, so no instance state is shared between callers; the
 * only shared state is the mapping table itself.
 */
public class BillFileMappingWriter {

    private static String BOS_SVC_COMMON = "bos-svc-common";

    private static final Log log = LogFactory.getLog(BillFileMappingWriter.class);

    public static final String ENTITY_BOS_BILL_FILE_MAPPING = "bos_bill_file_mapping";

    /**
     * Property names of the mapping entity that write sets; the lookup helpers below spell some of
     * them inline instead, such as appId, syncStatus and billPkId.
     */
    private static final String FIELD_FILENAME = "filename";
    private static final String FIELD_BIZOBJ = "bizobj";
    private static final String FIELD_FILELOCATION = "filelocation";
    private static final String FIELD_ATTPKID = "attpkid";
    private static final String FIELD_BILLPKID = "billpkid";
    private static final String FIELD_APPID = "appid";
    private static final String FIELD_FIELDTYPE = "fieldtype";
    private static final String FIELD_PATH = "path";
    private static final String FIELD_FIELDKEY = "fieldkey";
    private static final String FIELD_BILLENTRYPKID = "billentrypkid";
    private static final String FIELD_CREATOR = "creator";
    private static final String FIELD_CREATEDATE = "createdate";
    private static final String FIELD_SYNCSTATUS = "syncstatus";
    private static final String FIELD_SYNCDATE = "syncdate";

    /**
     * Returns at once; the work runs later on the attachment pool. The existence check looks at
     * path alone, so a path that already has any row, including another caller's syncing
     * placeholder, is skipped entirely.
     */
    public static void syncWriteFileBillMapping(String path) {
        SvcThreadPools.execute(() -> {
            //判断是否已经存在bos_bill_file_mapping中
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BOS_BILL_FILE_MAPPING, "id",
                    new QFilter[]{new QFilter(FIELD_PATH, "=", path)});
            if (dynamicObject != null) {//如果已经存在
                return;
            }
            // 1.先写入一条同步中(SyncStatus.ING)的占位记录，标识该 path 正在同步
            Object[] pkArray = write(createSyncingData(path));

            // 2.根据path获取相关业务附件信息
            List<AttachmentInfo> attachmentInfoList = getRefListByPath(path);
            // 3.写入bos_bill_file_mapping，然后删除占位记录
            write(attachmentInfoList);
            MainEntityType billFileMapping = EntityMetadataCache.getDataEntityType(ENTITY_BOS_BILL_FILE_MAPPING);
            // The placeholder is removed only after the real rows are saved, so some row for the
            // path exists throughout the sync.
            DeleteServiceHelper.delete(billFileMapping, pkArray);

        }, SvcTaskType.ATTACHMENT_COMMON_TASK);
    }

    /**
     * Builds the one-element placeholder list: download URL set to the path, status ING, bill key
     * "123", attachment key 0, panel field type; write stores ING rather than Success because a
     * status is set.
     */
    private static List<AttachmentInfo> createSyncingData(String path) {
        List<AttachmentInfo> attachmentInfoList = new ArrayList<>(1);

        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.setDownloadUrl(path);
        attachmentInfo.setSyncStatus(SyncStatus.ING);
        attachmentInfo.setBillPkId("123");
        attachmentInfo.setFieldType(FieldType.AttachmentPanel);
        attachmentInfo.setAttPkId(0L);
        attachmentInfoList.add(attachmentInfo);

        return attachmentInfoList;
    }

    /**
     * Gathers every bill reference for one file. Each source is matched on either the raw path or
     * the value from tryQueryEncryptPath. Panel rows come straight from bos_attachment. Field
     * references come from bd_attachment keys, each expanded through the attachment field model's
     * ref list. Every info keeps the original path as its download URL, and write resolves it
     * again.
     */
    private static List<AttachmentInfo> getRefListByPath(String path) {

        String pathOrId = tryQueryEncryptPath(path);
        // Slashes are removed everywhere in the value, so "/abc" is matched as "abc"; the raw path
        // is still tried through the OR filter.
        pathOrId = pathOrId.replace("/", "");
        //2.1 查询bos_attachment表
        String urlFieldName = "ffileid";
        QFilter[] filters = new QFilter[]{new QFilter(urlFieldName, "=", path).or(new QFilter(urlFieldName, "=", pathOrId))};
        String selectFields = " ID ,FBILLTYPE ,FINTERID ,FFILEID ,FATTACHMENTNAME ,FATTACHMENTPANEL ";
        DynamicObjectCollection attachments = QueryServiceHelper.query("bos_attachment", selectFields, filters);

        List<AttachmentInfo> attachmentInfoList = new ArrayList<>(attachments.size());
        for (DynamicObject attachmentpanel : attachments) {
            String entityNum = attachmentpanel.getString("FBillType");
            String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();

            AttachmentInfo attachmentInfo = new AttachmentInfo();
            attachmentInfo.setFieldType(FieldType.AttachmentPanel);
            attachmentInfo.setEntityNum(entityNum);
            attachmentInfo.setAppId(appId);
            // Panel attachments have no entry row, so the entry key is fixed at "0".
            attachmentInfo.setBillEntryPkId("0");
            attachmentInfo.setFieldKey(attachmentpanel.getString("FATTACHMENTPANEL"));
            attachmentInfo.setAttPkId(attachmentpanel.getLong("ID"));
            attachmentInfo.setBillPkId(attachmentpanel.getString("FINTERID"));
            attachmentInfo.setDownloadUrl(path);
            attachmentInfoList.add(attachmentInfo);
        }

        //2.2 查询ref list
        IAttachmentFieldModelProxy attachmentFieldModel = ServiceFactory.getService(IAttachmentFieldModelProxy.class);
        urlFieldName = "url";
        filters = new QFilter[]{new QFilter(urlFieldName, "=", path).or(new QFilter(urlFieldName, "=", pathOrId))};
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bd_attachment", filters, "", -1);
        for (Object primaryKey : primaryKeys) {
            List<Map> refMapList = attachmentFieldModel.getAttachmentRefList(primaryKey);
            for (Map map : refMapList) {
                String entityNum = (String) map.get("refEntityKey");
                String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
                AttachmentInfo attachmentInfo = new AttachmentInfo();
                attachmentInfo.setFieldType(FieldType.AttachmentEdit);
                attachmentInfo.setEntityNum(entityNum);
                attachmentInfo.setAppId(appId);
                attachmentInfo.setFieldKey((String) map.get("attKey"));
                // Assumes bd_attachment primary keys come back as Long; the ref maps must also
                // hold billPkId and entryPkId, since toString on a missing value throws.
                attachmentInfo.setAttPkId((Long) primaryKey);
                attachmentInfo.setBillPkId(map.get("billPkId").toString());
                attachmentInfo.setBillEntryPkId(map.get("entryPkId").toString());
                attachmentInfo.setDownloadUrl(path);
                attachmentInfoList.add(attachmentInfo);
            }
        }
        return attachmentInfoList;
    }

    /**
     * Maps a path to its stored file id through t_bas_filepathmapping. The input comes back
     * unchanged when it is blank, has no dot, or has no mapping. On a miss the original text is
     * returned, not the decoded form.
     */
    private static String tryQueryEncryptPath(String pathOrId) {
        if (StringUtils.isBlank(pathOrId)) {
            return pathOrId;
        }

        if (!pathOrId.contains(".")) { // 不含 . 的视为文件id，不查询映射表
            return pathOrId;
        }

        String sql = "select FFILEID from t_bas_filepathmapping where FPATH = ? ";
        SqlParameter[] params = new SqlParameter[1];
        String path = pathOrId;
        try {
            // The lookup key is URL-decoded first; if decoding fails the error is logged and the
            // raw text is queried.
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
        // Collapses leading double slashes one at a time: "///a.png" becomes "//a.png", then
        // "/a.png".
        while (path.startsWith("//")) {
            path = path.replaceFirst("//", "/");
        }
        params[0] = new SqlParameter(":FPATH", Types.VARCHAR, path);
        String encryptPath = DB.query(DBRoute.base, sql, params, rs -> {
            String result = null;
            // With several matching rows the loop keeps the last FFILEID read.
            while (rs.next()) {
                result = rs.getString("FFILEID");
            }
            return result;
        });
        if (StringUtils.isBlank(encryptPath)) {
            return pathOrId;
        }
        return encryptPath;
    }

    /**
     * Runs write on the attachment pool and discards its saved keys, so the caller cannot tell
     * whether any row was written.
     */
    public static void syncWriteFileBillMapping(List<AttachmentInfo> infos) {
        SvcThreadPools.execute(() -> {
            write(infos);
        }, SvcTaskType.ATTACHMENT_COMMON_TASK);
    }

    /**
     * Turns infos into mapping rows and saves them in one batch, returning the saved keys or an
     * empty array. An info is kept only if isWriteMapping is true, its location type is not "0",
     * and its field type is one of the six listed. All rows share one timestamp, and the current
     * request user is their creator. A RequestContext must therefore be available on the calling
     * thread.
     */
    public static Object[] write(List<AttachmentInfo> infos) {
        RequestContext rc = RequestContext.get();
        Date now = new Date();
        List<DynamicObject> billFileMappings = new ArrayList<>(10);
        for (AttachmentInfo info : infos) {
            if (!info.isWriteMapping()) {
                continue;
            }
            String downloadUrl = AttachmentOpLogUtil.converString(info.getDownloadUrl());
            String locationType = AttachmentOpLogUtil.getLocationTypeByUrl(downloadUrl);
            // The bill key is converted once and reused for the duplicate check and the stored
            // row.
            Long billPkId = AttachmentOpLogUtil.convertoLong(info.getBillPkId());

            boolean attachFieldType = FieldType.AttachmentPanel == info.getFieldType() ||
                    FieldType.AttachmentEdit == info.getFieldType() ||
                    FieldType.Button == info.getFieldType() ||
                    FieldType.ToolBar == info.getFieldType() ||
                    FieldType.Label == info.getFieldType() ||
                    FieldType.ReportExportButton == info.getFieldType();
            if (!"0".equals(locationType) && attachFieldType) {
                // The URL is first narrowed to a path, then the file service gives the real path.
                // Every lookup and stored row uses that path, so one file is keyed alike whichever
                // URL form it arrived in.
                String path = getPathFromUrl(downloadUrl, locationType);

                //http://127.0.0.1/table/a.jpg->http://127.0.0.1/kapi/fileservice/view/M0b5mns36
                path = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(path);

                // Removes Success rows saved with bill key 0 for the same file, entity and app
                // before the duplicate check; when this info's own key is also 0, its old row is
                // deleted and then written again with fresh dates.
                deleteHistoryMappingRecord(path, info.getEntityNum(), info.getAppId());
                // Only Success rows count as duplicates, so a path whose only row is a syncing
                // placeholder still gets its real rows.
                Boolean hasMappingRecord = checkMappingRecord(path, info.getEntityNum(), info.getAppId(), billPkId);
                if (hasMappingRecord) {
                    continue;
                }
                DynamicObject billFileMapping = BusinessDataServiceHelper.newDynamicObject(ENTITY_BOS_BILL_FILE_MAPPING);
                billFileMapping.set(FIELD_APPID, AttachmentOpLogUtil.converString(info.getAppId()));
                billFileMapping.set(FIELD_BIZOBJ, AttachmentOpLogUtil.converString(info.getEntityNum()));
                // An explicit file name wins; otherwise the last path segment is used, e.g.
                // "/x/y/a.jpg" gives "a.jpg".
                String fileName = StringUtils.isNotBlank(AttachmentOpLogUtil.converString(info.getFileName())) ? AttachmentOpLogUtil.converString(info.getFileName()) : getFileNameFromPath(path);
                billFileMapping.set(FIELD_FILENAME, fileName);
                //http://127.0.0.1/table/a.jpg->http://127.0.0.1/kapi/fileservice/view/M0b5mns36
                billFileMapping.set(FIELD_PATH, path);
                billFileMapping.set(FIELD_FILELOCATION, locationType);
                billFileMapping.set(FIELD_FIELDTYPE, AttachmentOpLogUtil.converString(info.getFieldType().getValue()));
                billFileMapping.set(FIELD_FIELDKEY, AttachmentOpLogUtil.converString(info.getFieldKey()));
                billFileMapping.set(FIELD_ATTPKID, info.getAttPkId());
                billFileMapping.set(FIELD_BILLPKID, billPkId);
                billFileMapping.set(FIELD_BILLENTRYPKID, AttachmentOpLogUtil.convertoLong(info.getBillEntryPkId()));
                billFileMapping.set(FIELD_CREATOR, rc.getCurrUserId());
                billFileMapping.set(FIELD_CREATEDATE, now);
                // A missing status is stored as Success, which is what both lookup helpers match
                // on.
                billFileMapping.set(FIELD_SYNCSTATUS, info.getSyncStatus() != null ? info.getSyncStatus().getValue() : SyncStatus.Success.getValue());
                billFileMapping.set(FIELD_SYNCDATE, now);
                billFileMappings.add(billFileMapping);
            }
        }
        // Skips the save call when nothing qualified; the path-based sync then deletes nothing.
        if (billFileMappings.size() == 0) {
            return new Object[0];
        }

        return SaveServiceHelper.save(billFileMappings.toArray(new DynamicObject[0]));
    }

    /**
     * Only for location type "1" is the real location read from the URL's path query parameter. It
     * is decoded and its leading slashes trimmed. Any other type, or a blank parameter, returns
     * the URL as given. If decoding fails, the original URL is kept and still trimmed.
     */
    private static String getPathFromUrl(String downloadUrl, String locationType) {
        if (!"1".equals(locationType)) {//只有 locationType 为 1 时才从 path 参数中取实际路径
            return downloadUrl;
        }
        String path = UrlUtil.getParam(downloadUrl, "path");
        if (StringUtils.isNotBlank(path)) {
            //path http%3a//bucket.example/folder//data-store.zip/tableimport.file
            //downloadUrl http://bucket.example/folder//data-store.zip/tableimport.file
            try {
                downloadUrl = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.warn("URLDecoder.decode path UnsupportedEncodingException : path = " + path, e);
            }
            while (downloadUrl.startsWith("//")) {
                //路径以 // 开头时，将 // 替换为 /
                downloadUrl = downloadUrl.substring(1);
            }
        }
        return downloadUrl;
    }

    // 附件对应单据信息begin*****************************************************************************************
    private static String getFileNameFromPath(String path) {
        // With no slash lastIndexOf is -1, so the whole path comes back as the name.
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * True when a Success row exists for the same path, entity, app and bill key; only the id is
     * loaded.
     */
    private static Boolean checkMappingRecord(String path, String entityNum, String appId, Long billPkId) {
        QFilter pathEquals = new QFilter(FIELD_PATH, "=", path);
        QFilter entityNumEquals = new QFilter(FIELD_BIZOBJ, "=", entityNum);
        QFilter appIdEquals = new QFilter("appId", "=", appId);
        QFilter syncStatusEquals = new QFilter("syncStatus", "=", SyncStatus.Success.getValue());
        QFilter billPkEquals = new QFilter(FIELD_BILLPKID, "=", billPkId);
        QFilter[] qFilters = {pathEquals, entityNumEquals, appIdEquals, syncStatusEquals, billPkEquals};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BOS_BILL_FILE_MAPPING, "id", qFilters);
        return dynamicObject != null;

    }

    /**
     * A single-row lookup first confirms a match. Then every row meeting the same five conditions
     * is deleted, all with bill key 0.
     */
    private static void deleteHistoryMappingRecord(String path, String entityNum, String appId) {
        QFilter pathEquals = new QFilter(FIELD_PATH, "=", path);
        QFilter entityNumEquals = new QFilter(FIELD_BIZOBJ, "=", entityNum);
        QFilter appIdEquals = new QFilter("appId", "=", appId);
        QFilter syncStatusEquals = new QFilter("syncStatus", "=", SyncStatus.Success.getValue());
        QFilter billPkEquals = new QFilter("billPkId", "=", 0);
        QFilter[] qFilters = {pathEquals, entityNumEquals, appIdEquals, syncStatusEquals, billPkEquals};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BOS_BILL_FILE_MAPPING, "id", qFilters);
        if (dynamicObject != null) {
            BusinessDataWriter.delete(ENTITY_BOS_BILL_FILE_MAPPING, qFilters);
        }
    }

    // 附件对应单据信息end*****************************************************************************************

    public static void removeMappingRecord(String path, String source) {
        if ("image".equals(source)) {
            path = FileServiceExtFactory.getImageFileServiceExt().getRealPath(path);
        } else {
            path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
        }

        QFilter pathEquals = new QFilter(FIELD_PATH, "=", path);
        QFilter[] qFilters = {pathEquals};
        DeleteServiceHelper.delete(ENTITY_BOS_BILL_FILE_MAPPING, qFilters);
    }


    /**
     * Builds an info for a field on the model's current bill. Entity and app come from the form
     * config of the model's entity. A bill with no primary key gets billPkId "", and its
     * attachment and entry keys are always 0. The result still has to be passed to write or
     * syncWriteFileBillMapping to be stored.
     */
    public static AttachmentInfo createAttachInfoForPicture(IDataModel model, String fieldKey, FieldType fieldType, String path) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(model.getDataEntityType().getName());
        String entityNum = formConfig.getEntityTypeId();
        String appId = formConfig.getAppId();
        Object pkValue = model.getDataEntity().getPkValue();
        String billPkId = pkValue == null ? "" : pkValue.toString();
        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.setFieldType(fieldType);
        attachmentInfo.setEntityNum(entityNum);
        attachmentInfo.setAppId(appId);
        attachmentInfo.setBillEntryPkId("0");
        attachmentInfo.setFieldKey(fieldKey);
        attachmentInfo.setAttPkId(0L);
        attachmentInfo.setBillPkId(billPkId);
        attachmentInfo.setDownloadUrl(path);
        return attachmentInfo;
    }

}
