/*
 * Runs service work on one shared pool from the unified thread pool library, created once when the
 * class loads. The static block sets the pool's size limits, registers every SvcTaskType and only
 * then builds the executor, so every category exists before any task is sent. The execute and
 * submit overloads all narrow to the four-argument forms. Those drop a null task, fall back to
 * SVC_DEFAULT for a null type, and pass the type's name plus optional request and operation
 * contexts to the executor.
 */
package kd.bos.svc.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolFactory;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;

public class SvcThreadPools {
    /**
     * Shared by every caller; it is assigned only in the static block and never replaced.
     */
    private static final ThreadExecutorService THREAD_EXECUTOR;
    
    private static final String SVC_THREADPOOL = "svc-threadpool";
    private static final int MAX_THREAD_NUM = 30;
    private static final int MIN_THREAD_NUM = 30;
    private static final int OVERFLOW_THREAD_NUM = 4;
    private static final int THREAD_IDE_MINUTES = 1;
    
    static {
        final ThreadPoolStrategy threadPoolStrategy = ThreadPoolStrategyFactory.create();
        threadPoolStrategy.setMaxThreadNum(MAX_THREAD_NUM); // 单进程总线程数
        threadPoolStrategy.setMinThreadNum(MIN_THREAD_NUM); // 最少线程数
        threadPoolStrategy.setOverflowThreadNum(OVERFLOW_THREAD_NUM); // 溢出线程数
        threadPoolStrategy.setThreadIdeMinutes(THREAD_IDE_MINUTES); // 线程空闲多久会被回收，单位为分钟
        // Registration has to finish before ThreadPoolFactory.create, because the strategy is
        // handed over with its types already on it.
        for (SvcTaskType taskType : SvcTaskType.values()) {
            threadPoolStrategy.register(taskType.build());
        }
        THREAD_EXECUTOR = ThreadPoolFactory.create("bos", SVC_THREADPOOL, threadPoolStrategy);
        
    }
    
    public static void execute(Runnable command, final SvcTaskType taskType) {
        execute(command, taskType, null);
    }

    /**
     * 线程池原生会复用线程，涉及到RequestContext的使用，需要自己先导出再设置进去。
     */
    public static void executeIncludeRequestContext(Runnable command, final SvcTaskType taskType) {
        // The context is captured on the calling thread before the task leaves it; use this
        // overload when the task reads RequestContext.
        execute(command, taskType, RequestContextCreator.createForThreadPool());
    }
    
    public static void execute(Runnable command, final SvcTaskType taskType, RequestContext context) {
        execute(command, taskType, context, null);
    }
    
    public static void execute(Runnable command, SvcTaskType taskType, RequestContext context, OperationContext oc) {
        // A null command is dropped without error, so the caller gets no sign that nothing ran.
        if (command == null) {
            return;
        }
        if (taskType == null) {
            taskType = SvcTaskType.SVC_DEFAULT; 
        }
        THREAD_EXECUTOR.execute(command, taskType.getName(), context, oc);
    }
    
    public static <T> Future<T> submit(Callable<T> task, final SvcTaskType taskType) {
        return submit(task, taskType, null, null);  
    }
    
    public static <T> Future<T> submit(Callable<T> task, final SvcTaskType taskType, RequestContext context) {
        return submit(task, taskType, context, null);
    }
    
    public static <T> Future<T> submit(Callable<T> task, SvcTaskType taskType, RequestContext context, OperationContext oc) {
        // Unlike execute, a null task gives back null rather than a Future, so callers must check
        // before calling get.
        if (task == null) {
            return null;
        }
        if (taskType == null) {
            taskType = SvcTaskType.SVC_DEFAULT; 
        }
        return THREAD_EXECUTOR.submit(task, taskType.getName(), context, oc);
    }
}
