// Stand-in for the host platform's attachment service: answers the permission-check switches from
// the switch states set for this host (both on until set otherwise).
package kd.bos.mservice.attachment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentServiceStandIn implements IAttachmentService {
    private static final Map<String, Boolean> SWITCHES = new ConcurrentHashMap<>();

    /** Seeds a switch of the host: "checkFilePermission" or "checkTempFilePermission". */
    public static void setSwitch(String name, boolean on) {
        SWITCHES.put(name, on);
    }

    @Override
    public boolean checkFilePermission() {
        return SWITCHES.getOrDefault("checkFilePermission", true);
    }

    @Override
    public boolean checkTempFilePermission() {
        return SWITCHES.getOrDefault("checkTempFilePermission", true);
    }
}
