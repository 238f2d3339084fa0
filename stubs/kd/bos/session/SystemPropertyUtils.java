// Stand-in for the host platform's tenant properties: the system property "<name>.<tenant id>",
// else "<name>", else the default.
package kd.bos.session;

public class SystemPropertyUtils {
    public static boolean getBooleanExt(String tenantId, String name, boolean defaultValue) {
        String value = System.getProperty(name + "." + tenantId, System.getProperty(name));
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
