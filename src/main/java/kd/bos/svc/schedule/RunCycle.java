/*
 * Holds a schedule's run settings and turns them into a cron expression and localized description
 * text. rangeType and periodType are kept as raw strings and resolved to enum constants on every
 * use, so each derived method treats an unrecognized string as a missing type. runTime, a time of
 * day in seconds, feeds both the hh:mm:ss text and the first three cron fields. periodValues
 * supplies the day-of-week or day-of-month list for weekly and monthly runs. Nothing is cached, so
 * every result reflects the current field values.
 */
package kd.bos.svc.schedule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.KDDateUtils;
import kd.bos.svc.schedule.runcycle.RunCyclePeriod;
import kd.bos.svc.schedule.runcycle.RunCyclePeriodType;
import kd.bos.svc.schedule.runcycle.RunCycleRangeType;

@KSObject
public class RunCycle implements Serializable {
    private static final String BLANK_STR = " ";
    private static final String ASTERISK = "*";
    private static final String COMMA = ",";
    private static final String QUESTION_MARK = "?";
    private static final long serialVersionUID = -7020462465095240839L;
    private static final String BOS_SVC_COMMON = "bos-svc-common";

    private String startDate;
    private String endDate;
    /**
     * Stored as the range type's name because getRunCycleRangeType resolves it with getByName; the
     * FromStartDate default makes the cron year field an asterisk.
     */
    private String rangeType = RunCycleRangeType.FromStartDate.getName();
    /**
     * Stored as the period type's value, not its name, because getRunCyclePeriodType resolves it
     * with getByValue; the Minute default matches none of the Day, Week or Month branches below.
     */
    private String periodType = RunCyclePeriodType.Minute.getValue();
    /**
     * getCronExpression streams this list for every type except Day, and getPeriodNameStr iterates
     * it for Week and Month, so it has to be non-null in those cases.
     */
    private List<RunCyclePeriod> periodValues = new ArrayList<>();
    // 运行的时间(从一天的0点到24点的秒数(不包括最后一秒))
    private int runTime;
    private LocaleString description;
    private int period = 1;
    private String cronExpr;
    private String executeType;
    private String whichNumber;

    @KSMethod
    @SimplePropertyAttribute
    public String getStartDate() {
        return startDate;
    }

    /**
     * A null or blank startDate gives null instead of being parsed, and getYear turns that null
     * into an empty year.
     */
    public Date getStartDateObj() {
        if (StringUtils.isBlank(startDate)) {
            return null;
        }
        return KDDateUtils.parseDate(startDate);
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    @KSMethod
    @SimplePropertyAttribute
    public String getEndDate() {
        return endDate;
    }

    public Date getEndDateObj() {
        if (StringUtils.isBlank(endDate)) {
            return null;
        }
        return KDDateUtils.parseDate(endDate);
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @KSMethod
    @SimplePropertyAttribute
    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    @KSMethod
    @SimplePropertyAttribute
    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    @KSMethod
    @CollectionPropertyAttribute(collectionItemPropertyType = RunCyclePeriod.class)
    public List<RunCyclePeriod> getPeriodValues() {
        return periodValues;
    }

    public void setPeriodValues(List<RunCyclePeriod> periodValues) {
        this.periodValues = periodValues;
    }

    @KSMethod
    @SimplePropertyAttribute
    public int getRunTime() {
        return runTime;
    }

    public void setRunTime(int runTime) {
        this.runTime = runTime;
    }

    @KSMethod
    @SimplePropertyAttribute
    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    @KSMethod
    @SimplePropertyAttribute
    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    @KSMethod
    @SimplePropertyAttribute
    public String getCronExpr() {
        return cronExpr;
    }

    public void setCronExpr(String cronExpr) {
        this.cronExpr = cronExpr;
    }

    @KSMethod
    @SimplePropertyAttribute
    public String getExecuteType() {
        return executeType;
    }

    public void setExecuteType(String executeType) {
        this.executeType = executeType;
    }


    @KSMethod
    @SimplePropertyAttribute
    public String getWhichNumber() {
        return whichNumber;
    }

    public void setWhichNumber(String whichNumber) {
        this.whichNumber = whichNumber;
    }

    public RunCycleRangeType getRunCycleRangeType() {
        return RunCycleRangeType.getByName(rangeType);
    }

    private RunCyclePeriodType getRunCyclePeriodType() {
        return RunCyclePeriodType.getByValue(periodType);
    }

    /**
     * 获取监控周期时间范围描述。
     */
    public String getMonitorPeriodRange() {
        RunCycleRangeType rangeType = getRunCycleRangeType();
        if (null == rangeType) {
            return "";
        }
        StringBuilder description = new StringBuilder();
        // The result reads as from start, begin, with the to end part appended only for DateRange;
        // startDate and endDate are inserted exactly as stored, not reparsed.
        description.append(ResManager.loadKDString("从", "RunCycle_0", BOS_SVC_COMMON)).append(this.getStartDate())
                .append(ResManager.loadKDString("开始","RunCycle_1",BOS_SVC_COMMON));
        if (RunCycleRangeType.DateRange == rangeType) {
            description.append(ResManager.loadKDString("至", "RunCycle_2", BOS_SVC_COMMON)).append(this.getEndDate());
        }
        return description.toString();
    }

    /**
     * 获取监控频率描述。
     */
    public String getMonitorFrequency() {
        RunCyclePeriodType periodType = getRunCyclePeriodType();
        if (null == periodType) {
            return "";
        }
        StringBuilder description = new StringBuilder();
        // Day gives a bare prefix, and Week and Month add a space and the comma-joined item names.
        // Any other type, such as Minute or Hour, gets no prefix, so its text starts with the
        // hyphen: runTime 3725 alone gives -01:02:05.
        if (RunCyclePeriodType.Day == periodType) {
            description.append(ResManager.loadKDString("每天", "RunCycle_3", BOS_SVC_COMMON));
        } else if (RunCyclePeriodType.Week == periodType) {
            description.append(ResManager.loadKDString("每周", "RunCycle_4", BOS_SVC_COMMON))
                    .append(BLANK_STR).append(getPeriodNameStr());
        } else if (RunCyclePeriodType.Month == periodType) {
            description.append(ResManager.loadKDString("每月", "RunCycle_5", BOS_SVC_COMMON))
                    .append(BLANK_STR).append(getPeriodNameStr());
        }
        description.append('-').append(getRunTimeStr());
        return description.toString();
    }

    /**
     * 获取周期名称的文本表示。
     */
    private String getPeriodNameStr() {
        StringBuilder sb = new StringBuilder();
        for (RunCyclePeriod period : periodValues) {
            sb.append(period.getName()).append(',');
        }
        // Names are joined with commas and the trailing comma is cut; an empty list gives an empty
        // string.
        return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
    }

    public String getRunTimeStr() {
        return secondToTime(runTime);
    }


    /**
     * 将秒数转换为时间格式字符串。
     */
    private static String secondToTime(int sec) {
        // Integer division splits the seconds: 3725 gives hour 1, minute 125/60 = 2 and second 5,
        // formatted as 01:02:05.
        int hour = sec / 3600;
        int minute = (sec - hour * 3600) / 60;
        int second = sec - hour * 3600 - minute * 60;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * 生成cron表达式
     */
    public String getCronExpression() {
        // The first three cron fields are second, minute and hour, in that order, without zero
        // padding; runTime 3725 starts the expression as 5 2 1 followed by a space.
        int hour = runTime / 3600;
        int minute = (runTime - hour * 3600) / 60;
        int second = runTime - hour * 3600 - minute * 60;
        StringBuilder expression = new StringBuilder();
        expression.append(second).append(BLANK_STR)
                .append(minute).append(BLANK_STR)
                .append(hour).append(BLANK_STR);
        RunCyclePeriodType periodType = getRunCyclePeriodType();
        // Day puts ? in day-of-month and * in month and day-of-week, giving 5 2 1 ? * * before the
        // year field.
        if (RunCyclePeriodType.Day == periodType) {
            expression.append(QUESTION_MARK).append(BLANK_STR)
                    .append(ASTERISK).append(BLANK_STR)
                    .append(ASTERISK).append(BLANK_STR);
        } else {
            // Every non-Day type, including an unresolved one, comes here, but only Week and Month
            // add the three date fields. Other types leave just the time prefix before the year.
            List<RunCyclePeriod> periods = getPeriodValues();
            List<String> values = periods.stream()
                    .map(RunCyclePeriod::getCronValue)
                    .collect(Collectors.toList());
            if (RunCyclePeriodType.Week == periodType) {
                // Week fills day-of-week with the joined cron values, or with * when the list is
                // empty; Monday and Friday give 5 2 1 ? * 2,6.
                String express = values.isEmpty() ? ASTERISK : join(values);
                expression.append(QUESTION_MARK).append(BLANK_STR)
                        .append(ASTERISK).append(BLANK_STR).append(express).append(BLANK_STR);
            } else if (RunCyclePeriodType.Month == periodType) {
                // Month fills day-of-month with the joined day numbers and puts ? in day-of-week;
                // an empty list puts ? in day-of-month too. Days 1 and 15 give 5 2 1 1,15 * ?.
                String express = values.isEmpty() ? QUESTION_MARK : join(values);
                expression.append(express).append(BLANK_STR)
                        .append(ASTERISK).append(BLANK_STR).append(QUESTION_MARK).append(BLANK_STR);
            }
        }
        RunCycleRangeType rangeType = getRunCycleRangeType();
        // The year field is start year, a hyphen and end year for DateRange, and * otherwise; a
        // blank date leaves its side of the hyphen empty.
        if (RunCycleRangeType.DateRange == rangeType) {
            // 组装年份
            String startYear = getYear(getStartDateObj());
            String endYear = getYear(getEndDateObj());
            expression.append(startYear + "-" + endYear);
        } else {
            expression.append(ASTERISK);
        }
        return expression.toString();
    }

    private String getYear(Date date) {
        if (null == date) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return String.valueOf(calendar.get(Calendar.YEAR));
    }

    /**
     * 连接成指定格式的字符串。
     */
    private String join(Collection<?> list) {
        // Null or empty input gives an empty string; otherwise each element's toString is followed
        // by a comma and the last comma is cut, so 2 and 6 become 2,6.
        if (null == list || list.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object obj : list) {
            sb.append(obj.toString()).append(COMMA);
        }
        return sb.length() == 0 ? sb.toString() : sb.substring(0, sb.length() - 1);
    }

}
