// Stand-in for the host platform's thread-pool settings factory: a fresh, empty strategy.
package kd.bos.unifiedthreadpool.api;

public class ThreadPoolStrategyFactory {
    public static ThreadPoolStrategy create() {
        return new ThreadPoolStrategy();
    }
}
