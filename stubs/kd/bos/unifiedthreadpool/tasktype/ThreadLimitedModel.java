// Stand-in for the host platform's thread-limit model of a task type: the cap is a number of threads.
package kd.bos.unifiedthreadpool.tasktype;

public enum ThreadLimitedModel {
    NUMBER
}
