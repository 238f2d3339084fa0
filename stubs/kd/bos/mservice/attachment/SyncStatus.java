// Stand-in for the host platform's sync status of a bill-file mapping row: still syncing or done.
package kd.bos.mservice.attachment;

public enum SyncStatus {
    ING("0"), Success("1");

    private final String value;

    SyncStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
