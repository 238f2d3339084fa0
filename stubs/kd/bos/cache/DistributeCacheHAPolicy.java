// Stand-in for the host platform's cache high-availability policy; the in-memory cache has a
// single node, so the flags change nothing.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean allowReadFromSlave, boolean allowWriteToSlave) {
    }
}
