/*
 * Tests how RunCycle renders itself as a seven-field cron expression and as display texts for
 * frequency and date range. It also tests how RunCyclePeriod, RunCycleNumberEnum and
 * RunCyclePeriodType parse their string forms. Every cycle here uses a run time of 3725 seconds,
 * which becomes the "5 2 1" seconds, minutes and hours fields and the 01:02:05 suffix of the
 * texts.
 */
package kd.bos.svc.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.svc.schedule.runcycle.RunCycleNumberEnum;
import kd.bos.svc.schedule.runcycle.RunCyclePeriod;
import kd.bos.svc.schedule.runcycle.RunCyclePeriodType;
import kd.bos.svc.schedule.runcycle.RunCycleRangeType;

class RunCycleTest {

    private static RunCycle cycle(String periodType, String values) {
        RunCycle cycle = new RunCycle();
        // 3725 s = 1 h + 2 min + 5 s.
        cycle.setRunTime(3725);
        cycle.setPeriodType(periodType);
        cycle.setPeriodValues(RunCyclePeriod.getList(values));
        return cycle;
    }

    @Test
    void weeklyCycleGivesCronAndTexts() {
        RunCycle week = cycle("week", "Monday,Friday");
        // A weekly cycle puts "?" in day-of-month and the weekday cron values in day-of-week.
        assertEquals("5 2 1 ? * 2,6 *", week.getCronExpression());
        assertEquals("每周 星期一,星期五-01:02:05", week.getMonitorFrequency());
        assertEquals("从2024-03-01开始", withStart(week).getMonitorPeriodRange());
    }

    private static RunCycle withStart(RunCycle cycle) {
        cycle.setStartDate("2024-03-01");
        return cycle;
    }

    @Test
    void dayMonthAndDateRangeCrons() {
        assertEquals("5 2 1 ? * * *", cycle("day", null).getCronExpression());
        assertEquals("每天-01:02:05", cycle("day", null).getMonitorFrequency());
        // A monthly cycle with empty values yields "?" in both day fields.
        assertEquals("5 2 1 ? * ? *", cycle("month", "").getCronExpression());
        RunCycle month = cycle("month", "1,15");
        month.setRangeType(RunCycleRangeType.DateRange.getName());
        month.setStartDate("2024-03-01");
        month.setEndDate("2026-12-31");
        // The DateRange type bounds the year field by the years of the start and end dates,
        // 2024-2026.
        assertEquals("5 2 1 1,15 * ? 2024-2026", month.getCronExpression());
        assertEquals("从2024-03-01开始至2026-12-31", month.getMonitorPeriodRange());
        assertEquals("每月 1日,15日-01:02:05", month.getMonitorFrequency());
        // The minute type has no frequency prefix, only the time suffix.
        assertEquals("-01:02:05", cycle("minute", null).getMonitorFrequency());
    }

    @Test
    void periodsNumbersAndTypes() {
        assertEquals("6", RunCyclePeriod.getBy("Friday").getCronValue());
        // getList drops empty and unknown tokens such as "xx" and keeps the recognised ones in
        // input order.
        List<RunCyclePeriod> list = RunCyclePeriod.getList("Monday,,xx,5,3month");
        assertEquals(List.of("Monday", "5", "3month"), list.stream().map(RunCyclePeriod::getValue).toList());
        RunCyclePeriod bare = new RunCyclePeriod();
        bare.setValue("3month");
        // A bare value of the form "Nmonth" yields N as its cron value; an unrecognised value
        // yields an empty string.
        assertEquals("3", bare.getCronValue());
        bare.setValue("nothing");
        assertEquals("", bare.getCronValue());
        assertEquals(9, new RunCyclePeriod().getAllWeeks().size());
        // getDesc maps each comma-separated code to its text and joins the texts with commas;
        // blank input gives an empty string.
        assertEquals("第一个,最后一个", RunCycleNumberEnum.getDesc("1,L"));
        assertEquals("", RunCycleNumberEnum.getDesc(" "));
        assertEquals(RunCyclePeriodType.Week, RunCyclePeriodType.getByValue("week"));
        // getByValue is case-sensitive and returns null when nothing matches.
        assertNull(RunCyclePeriodType.getByValue("Week"));
        // Null input gives an empty list, not null.
        assertEquals(new ArrayList<>(), RunCyclePeriod.getList(null));
    }
}
