// Stand-in for the host platform's development-portal verification: whether this is an OEM
// environment, from the oem.env setting.
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {
    public static boolean isOEMEnv() {
        return Boolean.getBoolean("oem.env");
    }
}
