/*
 * The upload request built from an MCUploadFileInfo; toString describes it without the stream.
 */
package kd.bos.portal.dto;

import java.io.InputStream;

import kd.bos.portal.model.MCUploadFileInfo;

/**
 * Every field is final and there are no setters, so a request stays fixed once built. An
 * MCUploadFileInfo can be refilled after a DTO has been made from it.
 */
public class MCUploadFileDto {
    /**
     * This is the same stream object the source info holds, not a copy, so reading through either
     * object moves both. This class never closes it.
     */
    private final InputStream inputStream;
    private final String name;
    private final String isv;
    private final String tenantId;
    private final String dcid;
    private final String keys;
    private final String destPath;
    private final String serverType;
    private final String fileServerPath;
    private final boolean needUpdate;

    /**
     * Each getter of the info is read exactly once. Setter calls on the info afterwards replace
     * the info's fields but leave this object's references as they were.
     */
    public MCUploadFileDto(MCUploadFileInfo info) {
        this.inputStream = info.getInputStream();
        this.name = info.getName();
        this.isv = info.getIsv();
        this.tenantId = info.getTenantId();
        this.dcid = info.getDcid();
        this.keys = info.getKeys();
        this.destPath = info.getDestPath();
        this.serverType = info.getServerType();
        this.fileServerPath = info.getFileServerPath();
        this.needUpdate = info.isNeedUpdate();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getName() {
        return name;
    }

    public String getIsv() {
        return isv;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getDcid() {
        return dcid;
    }

    public String getKeys() {
        return keys;
    }

    public String getDestPath() {
        return destPath;
    }

    public String getServerType() {
        return serverType;
    }

    public String getFileServerPath() {
        return fileServerPath;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    /**
     * Fields that were never set print as null. Keys and paths appear as plain text, so any log
     * line built from this string contains them.
     */
    @Override
    public String toString() {
        return "MCUploadFileDto{name=" + name + ", isv=" + isv + ", tenantId=" + tenantId + ", dcid=" + dcid
                + ", keys=" + keys + ", destPath=" + destPath + ", serverType=" + serverType
                + ", fileServerPath=" + fileServerPath + ", needUpdate=" + needUpdate + "}";
    }
}
