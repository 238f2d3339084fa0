/*
 * Lists the task categories that the service thread pool accepts, each with a name, priority,
 * queue capacity and thread cap, and turns each into the pool library's TaskType. SvcThreadPools
 * registers every constant through build() when it loads. Callers later pick a constant, and its
 * name routes their work to that category.
 */
package kd.bos.svc.thread;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.TaskType;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

public enum SvcTaskType {
	/**
	 * The last argument is the thread cap for the category; the six caps together allow
	 * 2+6+4+6+1+2 = 21 threads, under the pool total of 30 set in SvcThreadPools.
	 */
	SVC_DEFAULT("svc-default", Priority.TWO, SvcConsts.TASK_QUEUE_MAX_SIZE, 2),
	IMPORT_COMMON_TASK("import-common", Priority.TWO, SvcConsts.TASK_QUEUE_MAX_SIZE, 6),
	ATTACHMENT_COMMON_TASK("attachment-common", Priority.TWO, SvcConsts.TASK_QUEUE_MAX_SIZE, 4),
	PRINT_RENDER_TASK("print-render", Priority.TWO, SvcConsts.TASK_QUEUE_MAX_SIZE, 6),
	PRINT_CLIENT_TASK("print-client", Priority.TWO, SvcConsts.TASK_QUEUE_MAX_SIZE, 1),
	PORTAL_COMMON_TASK ("portal-common", Priority.TWO, SvcConsts.TASK_QUEUE_MAX_SIZE, 2),
	;

	/**
	 * 任务类型的名称
	 */
    private final String name;
    /**
     * 队列优先级
     */
    private final int priority;
    /**
     * 队列最多缓存的任务数量
     */
    private final int taskQueueMaxSize;
    /**
     * 队列最多允许的线程数
     */
    private final int maxThreadNum;
    
    /**
     * The priority is kept as its integer level, and build() maps it back to a Priority through
     * getByLevel.
     */
    private SvcTaskType(String typeName, final Priority priority, final int taskQueueMaxSize, final int maxThreadNum) {
        this.name = typeName;
        this.priority = priority.getLevel();
        this.taskQueueMaxSize = taskQueueMaxSize;
        this.maxThreadNum = maxThreadNum;
    }

    public String getName() {
        return this.name;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getTaskQueueMaxSize() {
        return this.taskQueueMaxSize;
    }

    public int getMaxThreadNum() {
        return this.maxThreadNum;
    }
    
    /**
     * Creates a fresh TaskType on each call, always with the NUMBER limit model, passing the
     * thread cap ahead of the queue size.
     */
    public TaskType build() {
        return new TaskType(this.getName(), Priority.getByLevel(this.getPriority()), ThreadLimitedModel.NUMBER,
                this.getMaxThreadNum(), this.getTaskQueueMaxSize());
    } 
}
