// Stand-in for the host platform's thread-pool settings: size limits and the registered task types.
package kd.bos.unifiedthreadpool.api;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.unifiedthreadpool.tasktype.TaskType;

public class ThreadPoolStrategy {
    int maxThreadNum;
    int minThreadNum;
    int overflowThreadNum;
    int threadIdeMinutes;
    final Map<String, TaskType> taskTypes = new LinkedHashMap<>();

    public void setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
    }

    public void setMinThreadNum(int minThreadNum) {
        this.minThreadNum = minThreadNum;
    }

    public void setOverflowThreadNum(int overflowThreadNum) {
        this.overflowThreadNum = overflowThreadNum;
    }

    public void setThreadIdeMinutes(int threadIdeMinutes) {
        this.threadIdeMinutes = threadIdeMinutes;
    }

    public void register(TaskType taskType) {
        taskTypes.put(taskType.getName(), taskType);
    }
}
