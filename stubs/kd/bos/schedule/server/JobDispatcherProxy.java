// Stand-in for the host platform's job dispatcher: keeps jobs as sch_job rows and plans as
// sch_schedule rows in the in-memory store and returns their ids (given ones kept, new ones
// generated). dispatch stores the job like createJob.
package kd.bos.schedule.server;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class JobDispatcherProxy {
    public String createJob(JobInfo job) {
        return saveJob(job);
    }

    public String dispatch(JobInfo job) {
        return saveJob(job);
    }

    public boolean deleteJob(String jobId) {
        return DataStore.delete("sch_job", new Object[]{jobId}) > 0;
    }

    public String createPlan(PlanInfo plan) {
        return savePlan(plan);
    }

    public String updatePlan(PlanInfo plan) {
        return savePlan(plan);
    }

    public boolean deletePlan(String planId) {
        return DataStore.delete("sch_schedule", new Object[]{planId}) > 0;
    }

    private static String saveJob(JobInfo job) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sch_job");
        row.set("id", StringUtils.isBlank(job.getId()) ? null : job.getId());
        row.set("number", job.getNumber());
        row.set("name", job.getName());
        row.set("taskclassname", job.getTaskClassname());
        row.set("enable", job.isEnable());
        row.set("appid", job.getAppId());
        row.set("jobtype", job.getJobType() == null ? null : job.getJobType().name());
        row.set("runbyuserid", job.getRunByUserId());
        row.set("runbylang", job.getRunByLang() == null ? null : job.getRunByLang().name());
        row.set("taskdefine", job.getTaskDefineId());
        row.set("params", job.getParams() == null ? null : SerializationUtils.toJsonString(job.getParams()));
        return String.valueOf(DataStore.save(row));
    }

    private static String savePlan(PlanInfo plan) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sch_schedule");
        row.set("id", StringUtils.isBlank(plan.getId()) ? null : plan.getId());
        row.set("number", plan.getNumber());
        row.set("name", plan.getName());
        row.set("enable", plan.isEnable());
        row.set("job", plan.getJobId());
        row.set("starttime", plan.getStartTime() == null ? null : plan.getStartTime().getTime());
        row.set("endtime", plan.getEndTime() == null ? null : plan.getEndTime().getTime());
        row.set("repeatmode", plan.getRepeatMode() == null ? null : plan.getRepeatMode().name());
        row.set("period", plan.getPeriod());
        row.set("weekdaysexp", plan.getWeekdaysExp());
        row.set("daysexp", plan.getDaysExp());
        row.set("monthsexp", plan.getMonthsExp());
        row.set("cronexpression", plan.getCronExpression());
        return String.valueOf(DataStore.save(row));
    }
}
