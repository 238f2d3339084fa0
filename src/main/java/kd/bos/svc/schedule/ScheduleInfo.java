/*
 * What JobUtil.syncSchedule needs to publish a schedule: the job and plan ids (blank when new), the
 * job's name, number, app and task class, its parameters and its run cycle.
 */
package kd.bos.svc.schedule;

import java.io.Serializable;
import java.util.Map;

/**
 * Java serialization of this object also writes the values in params and the runCycle. It fails
 * with NotSerializableException if any of those is not serializable.
 */
public class ScheduleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String jobId;
    private String planId;
    private String jobName;
    private String jobNumber;
    /**
     * Starts true, so a schedule is published as enabled unless setEnabled(false) is called first.
     */
    private boolean enabled = true;
    private String bizAppId;
    private String taskClassName;
    /**
     * The map is stored as given, not copied. Entries the caller changes afterwards show through
     * getParams and go into serialization.
     */
    private Map<String, Object> params;
    private RunCycle runCycle;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(String jobNumber) {
        this.jobNumber = jobNumber;
    }

    /**
     * This is the only reader of the enabled flag, and it is named getEnabled rather than
     * isEnabled.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getTaskClassName() {
        return taskClassName;
    }

    public void setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public RunCycle getRunCycle() {
        return runCycle;
    }

    /**
     * Kept by reference, so changes to the RunCycle after this call are what a later reader sees.
     */
    public void setRunCycle(RunCycle runCycle) {
        this.runCycle = runCycle;
    }
}
