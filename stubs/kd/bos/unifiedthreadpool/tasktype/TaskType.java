// Stand-in for the host platform's task category: a name with its thread cap and queue capacity,
// which the pool stand-in turns into one executor per category; priority and limit model change
// nothing in the stand-in pool.
package kd.bos.unifiedthreadpool.tasktype;

public class TaskType {
    final String name;
    final int maxThreadNum;
    final int queueSize;

    public TaskType(String name, Priority priority, ThreadLimitedModel model, int maxThreadNum, int queueSize) {
        this.name = name;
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
