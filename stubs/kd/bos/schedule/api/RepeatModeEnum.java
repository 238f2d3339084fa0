// Stand-in for the host platform's plan repeat modes.
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    ByMinutes, ByHours, ByDays, ByWeeks, ByMonths, ByYears
}
