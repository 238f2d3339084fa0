/*
 * Turns a ScheduleInfo into a scheduler job and an execution plan, and removes them again.
 * syncSchedule first runs syncJob, which deletes any existing job with the schedule's job id,
 * makes sure a matching task definition exists and creates the job. It then runs syncPlan, which
 * builds a PlanInfo from the run cycle through createPlanInfo and links it to the returned job id.
 * A plan is updated when its id is already stored in sch_schedule and created otherwise. Each
 * public method opens its own JobDispatcherProxy, and nothing is kept between calls.
 */
package kd.bos.svc.schedule;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.schedule.runcycle.RunCyclePeriod;
import kd.bos.svc.schedule.runcycle.RunCyclePeriodType;
import kd.bos.svc.schedule.runcycle.RunCycleRangeType;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class JobUtil {

    private static final String BOS_SVC_COMMON = "bos-svc-common";
    private static final String MONTH_TAG = "month";

    /**
     * The order is required: the plan needs the job id that syncJob returns. The value returned is
     * the plan id reported by the dispatcher.
     */
    public static String syncSchedule(ScheduleInfo schedule) {

        JobDispatcherProxy jobProxy = new JobDispatcherProxy();
        // 1、同步Job
        String jobId = syncJob(jobProxy, schedule);
        // 2、同步Plan
        String planId = syncPlan(jobProxy, schedule, jobId);
        // 3、返回planId
        return planId;
    }

    private static String syncPlan(JobDispatcherProxy jobProxy, ScheduleInfo schedule, String jobId) {
        RunCycle runCycle = schedule.getRunCycle();
        PlanInfo planInfo = createPlanInfo(runCycle);
        planInfo.setlName(schedule.getJobName());
        planInfo.setNumber(schedule.getJobNumber());
        planInfo.setEnable(schedule.getEnabled());
        planInfo.setId(schedule.getPlanId());
        planInfo.setJobId(jobId);
        boolean isPlanIdExisted = QueryServiceHelper.exists("sch_schedule", schedule.getPlanId());
        // Update is chosen only for a non-blank id that is already stored. A new or missing id
        // leads to createPlan, with that id still set on the plan.
        if (StringUtils.isNotBlank(schedule.getPlanId()) && isPlanIdExisted) {
            return jobProxy.updatePlan(planInfo);
        } else {
            return jobProxy.createPlan(planInfo);
        }
    }

    public static PlanInfo createPlanInfo(RunCycle runCycle) {
        PlanInfo planInfo = new PlanInfo();
        // 1. 生效时间，格式为【开始日期 + 时间】
        Calendar startTime = Calendar.getInstance();
        // The start date and the run time are joined by a space and parsed as one date-time, so
        // the first run falls at the configured time on the start day.
        String startDateStr = runCycle.getStartDate() + " " + runCycle.getRunTimeStr();
        Date startDate = KDDateUtils.parseDateTime(startDateStr);
        startTime.setTime(startDate);
        planInfo.setStartTime(startTime);
        // 2. 失效时间，格式为【当天日期+时间】
        Date endDate = runCycle.getEndDateObj();
        RunCycleRangeType rangeType = RunCycleRangeType.getByName(runCycle.getRangeType());
        // 按时间段运行时，根据选择的失效时间，设置失效时间
        if (RunCycleRangeType.DateRange == rangeType) {
            // A date-range cycle without an end date runs for 100 years from now; otherwise the
            // chosen end date is used.
            endDate = null != endDate ? endDate : KDDateUtils.addYears(new Date(), 100);
            // 失效时间取失效日期加运行时间
            DateFormat sdf = KDDateFormatUtils.getDateFormat();
            // Formatting keeps only the date part of endDate before the run time is appended, so
            // the plan ends at the run time on the end day.
            String endTimeStr = sdf.format(endDate) + " " + runCycle.getRunTimeStr();
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(KDDateUtils.parseDateTime(endTimeStr));
            planInfo.setEndTime(endTime);
        } else {
            // 长期执行时设置失效时间为100年以后
            endDate = KDDateUtils.addYears(startDate, 100);
            DateFormat sdf = KDDateFormatUtils.getDateFormat();
            String endTimeStr = sdf.format(endDate) + " " + runCycle.getRunTimeStr();
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(KDDateUtils.parseDateTime(endTimeStr));
            planInfo.setEndTime(endTime);
        }
        // 4. 运行周期如果选择天，那么设置间隔天数
        RunCyclePeriodType periodType = RunCyclePeriodType.getByValue(runCycle.getPeriodType());
        if (RunCyclePeriodType.Day == periodType) {
            planInfo.setRepeatMode(RepeatModeEnum.ByDays);
            planInfo.setPeriod(runCycle.getPeriod());
        } else if (RunCyclePeriodType.Week == periodType) {
            // 5. 如果运行周期选择周，那么需要选择具体的星期，多选 星期一，星期二，..., 星期日
            List<String> weeks = runCycle.getPeriodValues().stream().map(d -> d.getCronValue()).collect(Collectors.toList());
            planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
            planInfo.setWeekdaysExp(StringUtils.join(weeks));
            planInfo.setPeriod(runCycle.getPeriod());
        } else if (RunCyclePeriodType.Month == periodType) {
            // 选择月周期后需要选择按周几还是几号执行
            String executeType = runCycle.getExecuteType();
            List<String> dayOrWeek = runCycle.getPeriodValues().stream().map(d -> d.getCronValue()).collect(Collectors.toList());
            if (StringUtils.equals(executeType, CompareWarnConstants.EXECUTE_BY_WEEK)) {
                // 周的执行规则：#号左边是每月的星期几（多选），右边是该月第几个星期 (单选)
                String week = StringUtils.join(dayOrWeek) + "#" + runCycle.getWhichNumber();
                planInfo.setWeekdaysExp(week);
            } else {
                // 日的执行规则：每月的几号（多选）
                planInfo.setDaysExp(StringUtils.join(dayOrWeek));
            }
            planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
            planInfo.setPeriod(runCycle.getPeriod());
        } else if (RunCyclePeriodType.Year == periodType) {
            // 年的执行规则：月份与日期（或星期）分别设置
            String executeType = runCycle.getExecuteType();
            // Splits the period values into months and into days or weekdays, so each part goes
            // into its own expression.
            Map<String, String> periodValueMap = getPeriodValueMap(runCycle.getPeriodValues());
            if (MapUtils.isNotEmpty(periodValueMap)) {
                if (StringUtils.equals(executeType, CompareWarnConstants.EXECUTE_BY_WEEK)) {
                    String week = periodValueMap.get("dayOrWeek") + "#" + runCycle.getWhichNumber();
                    planInfo.setWeekdaysExp(week);
                } else {
                    planInfo.setDaysExp(periodValueMap.get("dayOrWeek"));
                }
            }
            // Set outside the empty check: with no period values the map is empty and the months
            // expression becomes null.
            planInfo.setMonthsExp(periodValueMap.get(MONTH_TAG));
            planInfo.setRepeatMode(RepeatModeEnum.ByYears);
            planInfo.setPeriod(runCycle.getPeriod());
        } else if (RunCyclePeriodType.Minute == periodType) {
            planInfo.setRepeatMode(RepeatModeEnum.ByMinutes);
            planInfo.setPeriod(runCycle.getPeriod());
        } else if (RunCyclePeriodType.Hour == periodType) {
            planInfo.setRepeatMode(RepeatModeEnum.ByHours);
            planInfo.setPeriod(runCycle.getPeriod());
        } else if (RunCyclePeriodType.Cron == periodType) {
            // 表达式类型的执行表达式通过运行周期的cron表达式存储
            planInfo.setCronExpression(runCycle.getCronExpr());
        }
        return planInfo;
    }

    /**
     * Returns an empty map for null or empty input; otherwise both keys are always present and
     * hold joined cron values. A value whose text ends in "month" goes to the month list and every
     * other value to dayOrWeek, so months are recognized only by that suffix.
     */
    private static Map<String, String> getPeriodValueMap(List<RunCyclePeriod> runCyclePeriods) {
        Map<String, String> stringMap = new HashMap<>(2);
        if (CollectionUtils.isEmpty(runCyclePeriods)) {
            return stringMap;
        }
        List<String> months = new ArrayList<>(16);
        List<String> dayOrWeek = new ArrayList<>(16);
        for (RunCyclePeriod periodValue : runCyclePeriods) {
            String value = periodValue.getValue();
            if (value.endsWith(MONTH_TAG)) {
                months.add(periodValue.getCronValue());
            } else {
                dayOrWeek.add(periodValue.getCronValue());
            }
        }
        stringMap.put(MONTH_TAG, StringUtils.join(months));
        stringMap.put("dayOrWeek", StringUtils.join(dayOrWeek));
        return stringMap;
    }

    // 发布任务
    private static String dispatchJob(JobDispatcherProxy jobProxy, ScheduleInfo schedule) {
        // 1、发布任务
        String jobId = schedule.getJobId();
        // 根据应用id获取应用编码
        String appNumber = BizAppServiceHelp.getAppNumByAppId(schedule.getBizAppId());
        JobInfo jobInfo = new JobInfo();
        // Sets the id only when it is non-blank. The app id here is the application number
        // resolved from the business app id, while syncJob passes the business app id directly.
        if (StringUtils.isNotBlank(jobId)) {
            jobInfo.setId(jobId);
        }
        jobInfo.setlName(schedule.getJobName());
        jobInfo.setNumber(schedule.getJobNumber());
        jobInfo.setRunByUserId(1L);
        jobInfo.setTaskClassname(schedule.getTaskClassName());
        jobInfo.setEnable(schedule.getEnabled());
        jobInfo.setAppId(appNumber);
        jobInfo.setJobType(JobType.BIZ);
        createTaskDefineId(jobInfo, schedule);
        jobInfo.setParams(schedule.getParams());
        return jobProxy.dispatch(jobInfo);
    }

    private static String syncJob(JobDispatcherProxy jobProxy, ScheduleInfo schedule) {
        // 1、判断任务是否存在，存在则删除
        String jobId = schedule.getJobId();
        // An existing job is removed before it is recreated, so the new definition replaces it.
        // The scheduler is told of the update only when the delete reports success.
        if (StringUtils.isNotBlank(jobId)) {
            boolean success = jobProxy.deleteJob(jobId);
            if (success) {
                // 删除成功后通知调度服务任务已更新
                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                scheduleManager.afterUpdateJob(jobId);
            }
        }
        // 2、创建job
        JobInfo jobInfo = new JobInfo();
        // Reuses the old id, so the recreated job keeps the identity that the schedule and its
        // task definition refer to.
        jobInfo.setId(jobId);
        jobInfo.setlName(schedule.getJobName());
        jobInfo.setNumber(schedule.getJobNumber());
        // Jobs run as user id 1 and in the language of the calling thread.
        jobInfo.setRunByUserId(1L);
        jobInfo.setTaskClassname(schedule.getTaskClassName());
        jobInfo.setEnable(schedule.getEnabled());
        jobInfo.setAppId(schedule.getBizAppId());
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setRunByLang(Lang.get());
        // Must follow the setters above, because the task definition copies the class name, number
        // and app id from jobInfo.
        createTaskDefineId(jobInfo, schedule);
        jobInfo.setParams(schedule.getParams());
        return jobProxy.createJob(jobInfo);
    }

    /**
     * 若定时任务类型不存在，则创建定时任务类型
     */
    private static void createTaskDefineId(JobInfo jobInfo, ScheduleInfo schedule) {
        // The definition id comes from the job id, so each schedule maps to one definition and
        // later syncs find it again; a job without an id is given a new one here first.
        if (StringUtils.isBlank(jobInfo.getId())) {
            jobInfo.setId(String.valueOf(ID.genLongId()));
        }
        String taskDefineId = "SVCJOB_" + jobInfo.getId();
        jobInfo.setTaskDefineId(taskDefineId);
        // An existing definition is reused as it is; a new one is built and saved only when none
        // is stored.
        if (!QueryServiceHelper.exists("sch_taskdefine", taskDefineId)) {
            DynamicObject taskDefine = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
            taskDefine.set("id", taskDefineId);
            taskDefine.set("classname", jobInfo.getTaskClassname());
            taskDefine.set("number", jobInfo.getNumber());
            taskDefine.set("name", ResManager.getLocaleString("监控方案执行类", "JobUtil_0", BOS_SVC_COMMON));
            String appId = jobInfo.getAppId();
            // A blank app id falls back to "bos".
            taskDefine.set("appid", StringUtils.isBlank(appId) ? "bos" : appId);
            SaveServiceHelper.save(new DynamicObject[]{taskDefine});
        }
    }

    /**
     * 删除定时任务
     *
     * @param deleteJobList 待删除的定时任务
     */
    public static void deleteBatch(DynamicObjectCollection deleteJobList) {
        // A null or empty collection does nothing.
        if (CollectionUtils.isEmpty(deleteJobList)) {
            return;
        }
        JobDispatcherProxy jobProxy = new JobDispatcherProxy();
        for (DynamicObject obj : deleteJobList) {
            // Each row must carry job_id and plan_id fields. Blank ids are skipped independently,
            // delete results are not checked, and unlike syncJob no scheduler notification
            // follows.
            String jobId  = obj.getString("job_id");
            String planId  = obj.getString("plan_id");
            if (StringUtils.isNotBlank(jobId)) {
                jobProxy.deleteJob(jobId);
            }
            if (StringUtils.isNotBlank(planId)) {
                jobProxy.deletePlan(planId);
            }
        }
    }

    /**
     * 删除定时任务和计划
     *
     * @param jobId  待删除的定时任务
     * @param planId 待删除的计划
     */
    public static void deleteJobAndPlan(String jobId, String planId) {
        // Applies the same per-id rules as deleteBatch to a single job and plan; either id may be
        // blank.
        JobDispatcherProxy jobProxy = new JobDispatcherProxy();
        if (StringUtils.isNotBlank(jobId)) {
            jobProxy.deleteJob(jobId);
        }
        if (StringUtils.isNotBlank(planId)) {
            jobProxy.deletePlan(planId);
        }
    }
}
