// Stand-in for the host platform's schedule manager service: told when a job was updated.
package kd.bos.schedule.api;

public interface ScheduleManager {
    void afterUpdateJob(String jobId);
}
