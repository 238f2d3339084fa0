/*
 * Tests the scheduling helper end to end. syncSchedule turns a ScheduleInfo and its RunCycle into
 * stored job, task-definition and plan records. createPlanInfo maps each run-cycle period type
 * onto a PlanInfo repeat mode and its expressions. The first test takes one job through create,
 * update, batch delete and plan delete against the stored entities, so its steps must run in
 * order. The second test only converts RunCycle objects to PlanInfo. A shared cycle builder fixes
 * the start date, run time and period so that only the type and the values vary.
 */
package kd.bos.svc.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleManagerStandIn;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.schedule.runcycle.RunCyclePeriod;
import kd.bos.svc.schedule.runcycle.RunCycleRangeType;

class JobUtilTest {

    /**
     * Every cycle starts on 2024-03-01 with a run time of 3600 seconds, which the plan times show
     * as 01:00:00, and a period of 5. The values argument is a comma list that
     * RunCyclePeriod.getList parses.
     */
    private static RunCycle cycle(String type, String values) {
        RunCycle cycle = new RunCycle();
        cycle.setStartDate("2024-03-01");
        cycle.setRunTime(3600);
        cycle.setPeriod(5);
        cycle.setPeriodType(type);
        cycle.setPeriodValues(RunCyclePeriod.getList(values));
        return cycle;
    }

    /**
     * Formats the calendar to the second so that start and end times compare as plain strings.
     */
    private static String time(java.util.Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
    }

    @Test
    void syncScheduleCreatesThenUpdates() {
        // syncSchedule runs under a request context, so one is installed before the first call.
        RequestContext.set(new RequestContext());
        // The nanoTime suffix keeps job ids unique across runs against the same store.
        String jobId = "job3401" + System.nanoTime();
        ScheduleInfo info = new ScheduleInfo();
        info.setJobId(jobId);
        info.setJobName("监控");
        info.setJobNumber("n3401");
        info.setBizAppId("app3401");
        info.setTaskClassName("a.Task");
        info.setParams(Map.of("k", "v"));
        info.setRunCycle(cycle("week", "Monday,Friday"));
        String planId = JobUtil.syncSchedule(info);

        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "sch_schedule");
        assertEquals(jobId, plan.getString("job_id"));
        // Monday and Friday are stored as their weekday cron values, 2 and 6.
        assertEquals("2,6", plan.getString("weekdaysexp"));
        // The task definition is keyed by "SVCJOB_" followed by the job id.
        assertEquals("a.Task", BusinessDataServiceHelper.loadSingle("SVCJOB_" + jobId, "sch_taskdefine").getString("classname"));
        assertEquals("app3401", BusinessDataServiceHelper.loadSingle(jobId, "sch_job").getString("appid"));
        // The first sync creates the job, so the job id must not appear in the set of updated job
        // ids.
        assertFalse(ScheduleManagerStandIn.UPDATED_JOB_IDS.contains(jobId));

        // Setting the plan id sends syncSchedule down its update path. That path returns the same
        // plan id and records the job as updated.
        info.setPlanId(planId);
        info.setTaskClassName("b.Task");
        info.setRunCycle(cycle("day", null));
        assertEquals(planId, JobUtil.syncSchedule(info));
        assertTrue(ScheduleManagerStandIn.UPDATED_JOB_IDS.contains(jobId));
        assertEquals("b.Task", BusinessDataServiceHelper.loadSingle(jobId, "sch_job").getString("taskclassname"));
        // The task definition keeps the class from the first sync; only the job record takes the
        // new class name.
        assertEquals("a.Task", BusinessDataServiceHelper.loadSingle("SVCJOB_" + jobId, "sch_taskdefine").getString("classname"));
        // The update rewrites the existing plan instead of adding one, so exactly one plan points
        // at the job.
        assertEquals(1, QueryServiceHelper.query("sch_schedule", "id", new QFilter[]{new QFilter("job", "=", jobId)}).size());
        assertEquals("ByDays", BusinessDataServiceHelper.loadSingle(planId, "sch_schedule").getString("repeatmode"));

        // deleteBatch reads job_id and plan_id from each row. With a blank plan id it removes the
        // job but leaves the plan, which is then removed by plan id alone.
        DynamicObjectCollection rows = new DynamicObjectCollection(new EntityType("rows", "rows", null));
        DynamicObject row = new DynamicObject(rows.getItemType());
        row.set("job_id", jobId);
        row.set("plan_id", " ");
        rows.add(row);
        JobUtil.deleteBatch(rows);
        assertNull(BusinessDataServiceHelper.loadSingle(jobId, "sch_job"));
        assertTrue(QueryServiceHelper.exists("sch_schedule", planId));
        JobUtil.deleteJobAndPlan("", planId);
        assertFalse(QueryServiceHelper.exists("sch_schedule", planId));

        // Infos without a job id get generated ids. Each pass checks that its new task definition
        // carries its own class, so two fresh syncs never share one.
        for (String task : new String[] {"c.Task", "d.Task"}) {
            ScheduleInfo fresh = new ScheduleInfo();
            fresh.setTaskClassName(task);
            fresh.setRunCycle(cycle("day", null));
            String freshJob = BusinessDataServiceHelper.loadSingle(JobUtil.syncSchedule(fresh), "sch_schedule").getString("job_id");
            assertEquals(task, BusinessDataServiceHelper.loadSingle("SVCJOB_" + freshJob, "sch_taskdefine").getString("classname"));
        }
    }

    @Test
    void planInfoForEveryPeriodType() {
        // With no range type the end time falls 100 years after the start: 2024-03-01 plus 3600 s
        // gives 01:00:00, and the end is 2124-03-01 01:00:00.
        PlanInfo minute = JobUtil.createPlanInfo(cycle("minute", null));
        assertEquals(RepeatModeEnum.ByMinutes, minute.getRepeatMode());
        assertEquals(5, minute.getPeriod());
        assertEquals("2024-03-01 01:00:00", time(minute.getStartTime()));
        assertEquals("2124-03-01 01:00:00", time(minute.getEndTime()));
        assertEquals(RepeatModeEnum.ByHours, JobUtil.createPlanInfo(cycle("hour", null)).getRepeatMode());
        assertEquals(RepeatModeEnum.ByDays, JobUtil.createPlanInfo(cycle("day", null)).getRepeatMode());
        assertEquals("2,6", JobUtil.createPlanInfo(cycle("week", "Monday,Friday")).getWeekdaysExp());

        // The DateRange type takes the end from the end date, at the same run time of 01:00:00.
        RunCycle month = cycle("month", "1,15");
        month.setRangeType(RunCycleRangeType.DateRange.getName());
        month.setEndDate("2024-12-31");
        PlanInfo byDay = JobUtil.createPlanInfo(month);
        assertEquals("1,15", byDay.getDaysExp());
        assertEquals(RepeatModeEnum.ByMonths, byDay.getRepeatMode());
        assertEquals("2024-12-31 01:00:00", time(byDay.getEndTime()));
        RunCycle monthByWeek = cycle("month", "Monday");
        // When executing by week, the weekday code and the ordinal are joined with "#": Monday
        // with "1" gives "2#1".
        monthByWeek.setExecuteType(CompareWarnConstants.EXECUTE_BY_WEEK);
        monthByWeek.setWhichNumber("1");
        assertEquals("2#1", JobUtil.createPlanInfo(monthByWeek).getWeekdaysExp());

        // For year cycles, tokens of the form "Nmonth" go into the months expression and plain
        // numbers go into the days expression.
        PlanInfo year = JobUtil.createPlanInfo(cycle("year", "3month,6month,15"));
        assertEquals("3,6", year.getMonthsExp());
        assertEquals("15", year.getDaysExp());
        RunCycle yearByWeek = cycle("year", "3month,Friday");
        yearByWeek.setExecuteType(CompareWarnConstants.EXECUTE_BY_WEEK);
        // The ordinal "L" with Friday gives "6#L"; the month token stays out of the weekday
        // expression.
        yearByWeek.setWhichNumber("L");
        assertEquals("6#L", JobUtil.createPlanInfo(yearByWeek).getWeekdaysExp());
        assertEquals(RepeatModeEnum.ByYears, JobUtil.createPlanInfo(yearByWeek).getRepeatMode());

        // The cron type passes the cron expression through unchanged.
        RunCycle cron = cycle("cron", null);
        cron.setCronExpr("0 0 1 * * ?");
        assertEquals("0 0 1 * * ?", JobUtil.createPlanInfo(cron).getCronExpression());
    }
}
