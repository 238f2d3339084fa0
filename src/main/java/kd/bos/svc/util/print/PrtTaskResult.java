/*
 * Describes one print task and the files it produced. That covers who ran it and for which app and
 * form, how its files are stored, a string map of extra options and an ordered list of Attach
 * entries. Callers fetch a result by task id and read its attachments by position. The example
 * does this with getAttach().get(0).getFilePath() to reopen the saved temp file. extMap and attach
 * start as empty collections, so a new result can take entries without any setup.
 */
package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 打印任务结果：任务信息及其生成的文件（Attach）。
 * A plain bean, so SerializationUtils turns it into JSON and back (temporary results live in the cache as JSON).
 */
public class PrtTaskResult {
    /**
     * The id passed to PrtTaskResultServiceHelper.getPrtResult. The example reads it from the
     * taskId parameter of the URL that PrintFileUtil.saveAsPrintTempUrl returns.
     */
    private String taskId;
    private String taskName;
    /**
     * A boolean field that starts false until setTemp(true) is called.
     */
    private boolean temp;
    private String diskType;
    private String userId;
    private String orgId;
    private String appId;
    private String formId;
    private String extType;
    private String serviceN;
    private String printer;
    private String status;
    /**
     * Starts as an empty HashMap that accepts put calls directly.
     */
    private Map<String, String> extMap = new HashMap<>();
    /**
     * There is no setter for the list as a whole, so entries arrive only through addAttach, in
     * call order.
     */
    private List<Attach> attach = new ArrayList<>();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    /**
     * 存储类型：2=临时文件，其他=文件服务器
     */
    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getExtType() {
        return extType;
    }

    public void setExtType(String extType) {
        this.extType = extType;
    }

    public String getServiceN() {
        return serviceN;
    }

    public void setServiceN(String serviceN) {
        this.serviceN = serviceN;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 扩展参数（permId、checkRightAppId、skipCheckPerm ...）
     */
    public Map<String, String> getExtMap() {
        return extMap;
    }

    /**
     * Replaces the whole map with the caller's object; entries are not copied over.
     */
    public void setExtMap(Map<String, String> extMap) {
        this.extMap = extMap;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this result. Index 0 is
     * the first attachment added.
     */
    public List<Attach> getAttach() {
        return attach;
    }

    /**
     * Appends to the end of the list; an Attach already present is added again as a second entry.
     */
    public void addAttach(Attach attach) {
        this.attach.add(attach);
    }

    /**
     * 打印结果文件
     */
    public static class Attach {
        private String attachId;
        private String fileName;
        /**
         * Passed to PrintFileUtil.getFileInputStream to open the file's bytes, as the example does
         * after looking up a temp print task.
         */
        private String filePath;
        private String fileType;
        private String source;

        public String getAttachId() {
            return attachId;
        }

        public void setAttachId(String attachId) {
            this.attachId = attachId;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }
    }
}
