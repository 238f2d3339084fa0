// Stand-in for the host platform's task category: a name with its thread cap and queue capacity,
// which the pool stand-in turns into one executor per category.
package kd.bos.unifiedthreadpool.tasktype;

public class TaskType {
    final String name;
    final Priority priority;
    final ThreadLimitedModel model;
    final int maxThreadNum;
    final int queueSize;

    public TaskType(String name, Priority priority, ThreadLimitedModel model, int maxThreadNum, int queueSize) {
        this.name = name;
        this.priority = priority;
        this.model = model;
        this.maxThreadNum = maxThreadNum;
        this.queueSize = queueSize;
    }

    public String getName() {
        return name;
    }

    public int getMaxThreadNum() {
        return maxThreadNum;
    }

    public int getQueueSize() {
        return queueSize;
    }
}
