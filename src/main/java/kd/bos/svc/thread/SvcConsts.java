/*
 * Defines the queue capacity that every service task type below is built with.
 */
package kd.bos.svc.thread;

public interface SvcConsts {

	/**
	 * 单gdb进程内线程池队列缓存的最大长度
	 */
	public static final int TASK_QUEUE_MAX_SIZE = 5000;

}
