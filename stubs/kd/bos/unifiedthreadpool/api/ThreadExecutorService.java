// Stand-in for the host platform's unified thread pool: one executor of real (daemon) threads per
// registered task type: the type's thread cap (within the pool's min/max), plus the overflow threads
// once its queue is full; idle threads end after the idle minutes. A task runs under the
// request context it is given, or, given none, under a copy of the submitting thread's context.
package kd.bos.unifiedthreadpool.api;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

public class ThreadExecutorService {
    private final String poolName;
    private final ThreadPoolStrategy strategy;
    private final Map<String, ThreadPoolExecutor> executors = new ConcurrentHashMap<>();

    ThreadExecutorService(String poolName, ThreadPoolStrategy strategy) {
        this.poolName = poolName;
        this.strategy = strategy;
    }

    public void execute(Runnable command, String taskTypeName, RequestContext context, OperationContext oc) {
        RequestContext ctx = context != null ? context : RequestContextCreator.createForThreadPool();
        executor(taskTypeName).execute(() -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(ctx);
            try {
                command.run();
            } finally {
                RequestContext.set(before);
            }
        });
    }

    public <T> Future<T> submit(Callable<T> task, String taskTypeName, RequestContext context, OperationContext oc) {
        RequestContext ctx = context != null ? context : RequestContextCreator.createForThreadPool();
        return executor(taskTypeName).submit(() -> runIn(ctx, task));
    }

    private static <T> T runIn(RequestContext ctx, Callable<T> task) throws Exception {
        RequestContext before = RequestContext.get();
        RequestContext.set(ctx);
        try {
            return task.call();
        } finally {
            RequestContext.set(before);
        }
    }

    private ThreadPoolExecutor executor(String taskTypeName) {
        TaskType type = strategy.taskTypes.get(taskTypeName);
        if (type == null) {
            throw new IllegalArgumentException("task type not registered: " + taskTypeName);
        }
        return executors.computeIfAbsent(taskTypeName, n -> {
            int core = Math.max(1, Math.min(type.getMaxThreadNum(), Math.min(strategy.minThreadNum, strategy.maxThreadNum)));
            int max = Math.max(core, Math.min(type.getMaxThreadNum() + strategy.overflowThreadNum, strategy.maxThreadNum));
            AtomicInteger seq = new AtomicInteger();
            ThreadPoolExecutor executor = new ThreadPoolExecutor(core, max,
                    strategy.threadIdeMinutes, TimeUnit.MINUTES, new ArrayBlockingQueue<>(type.getQueueSize()), r -> {
                        Thread t = new Thread(r, poolName + "-" + n + "-" + seq.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    });
            executor.allowCoreThreadTimeOut(true);
            return executor;
        });
    }
}
