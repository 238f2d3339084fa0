// Stand-in for the host platform's instance information: the cluster name, from the clusterName setting.
package kd.bos.instance;

public class Instance {
    public static String getClusterName() {
        return System.getProperty("clusterName", "local");
    }
}
