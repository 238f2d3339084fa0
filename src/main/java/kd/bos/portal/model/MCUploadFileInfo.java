/*
 * A web front-end file to upload to the management centre: the file's stream and name and where
 * it goes (ISV, tenant, data centre, keys, destination path, server type, file-server path, and
 * whether existing files are updated).
 */
package kd.bos.portal.model;

import java.io.InputStream;

/**
 * This is a mutable bean with one setter per field, and nothing is checked on set. Every field may
 * stay null, except needUpdate, which stays false. An MCUploadFileDto built from it copies the
 * values present at that moment.
 */
public class MCUploadFileInfo {
    /**
     * Held only, never read or closed here. A DTO built from this info receives this same stream
     * reference, so whoever consumes the stream must also close it.
     */
    private InputStream inputStream;
    private String name;
    private String isv;
    private String tenantId;
    private String dcid;
    private String keys;
    private String destPath;
    private String serverType;
    private String fileServerPath;
    /**
     * A boolean field starts false, so an info that never calls setNeedUpdate(true) carries false
     * into the DTO.
     */
    private boolean needUpdate;

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDcid() {
        return dcid;
    }

    public void setDcid(String dcid) {
        this.dcid = dcid;
    }

    public String getKeys() {
        return keys;
    }

    /**
     * Stored as one string, exactly as given; no splitting or trimming happens here.
     */
    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getFileServerPath() {
        return fileServerPath;
    }

    public void setFileServerPath(String fileServerPath) {
        this.fileServerPath = fileServerPath;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }
}
