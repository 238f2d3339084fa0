// Stand-in for the host platform's attachment info: one file referenced by one bill (entity, app,
// bill and entry keys, field, download URL, sync status), as handed to the bill-file mapping.
package kd.bos.mservice.attachment;

/**
 * Plain bean whose setters store values as given; writeMapping is the only field with a default
 * (true), and every other field starts null.
 */
public class AttachmentInfo {
    private String downloadUrl;
    private String fileName;
    private SyncStatus syncStatus;
    private String billPkId;
    private String billEntryPkId;
    private FieldType fieldType;
    private String fieldKey;
    private Long attPkId;
    private String entityNum;
    private String appId;
    private boolean writeMapping = true;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getBillEntryPkId() {
        return billEntryPkId;
    }

    public void setBillEntryPkId(String billEntryPkId) {
        this.billEntryPkId = billEntryPkId;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public Long getAttPkId() {
        return attPkId;
    }

    public void setAttPkId(Long attPkId) {
        this.attPkId = attPkId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** False for files the caller keeps out of the mapping (e.g. temporary ones). */
    public boolean isWriteMapping() {
        return writeMapping;
    }

    public void setWriteMapping(boolean writeMapping) {
        this.writeMapping = writeMapping;
    }
}
