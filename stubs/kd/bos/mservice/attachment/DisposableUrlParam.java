// Stand-in for the host platform's one-time link parameters: the file path, the bill (entity and
// pk) and permission item it is checked against, how often and until when it may be used.
package kd.bos.mservice.attachment;

public class DisposableUrlParam {
    private String path;
    private String entityNum;
    private Object pkId;
    private String permItem;
    private int count;
    private long disableTime;

    public DisposableUrlParam() {
    }

    public DisposableUrlParam(String path, String entityNum, Object pkId, String permItem) {
        this.path = path;
        this.entityNum = entityNum;
        this.pkId = pkId;
        this.permItem = permItem;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getPermItem() {
        return permItem;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getDisableTime() {
        return disableTime;
    }

    public void setDisableTime(long disableTime) {
        this.disableTime = disableTime;
    }
}
