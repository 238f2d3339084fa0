// Stand-in for the host platform's thread-pool factory: builds a pool of real threads from a strategy.
package kd.bos.unifiedthreadpool.api;

public class ThreadPoolFactory {
    public static ThreadExecutorService create(String appName, String poolName, ThreadPoolStrategy strategy) {
        return new ThreadExecutorService(appName + "-" + poolName, strategy);
    }
}
