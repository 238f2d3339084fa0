// Stand-in for the host platform's context copier: a copy of the current thread's context for a pool task.
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext createForThreadPool() {
        RequestContext current = RequestContext.get();
        return current == null ? null : current.copy();
    }
}
