// Stand-in for the host platform's schedule manager: records the ids of the jobs it is told were
// updated, so a test can read what the scheduler was told.
package kd.bos.schedule.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScheduleManagerStandIn implements ScheduleManager {
    public static final List<String> UPDATED_JOB_IDS = new CopyOnWriteArrayList<>();

    @Override
    public void afterUpdateJob(String jobId) {
        UPDATED_JOB_IDS.add(jobId);
    }
}
