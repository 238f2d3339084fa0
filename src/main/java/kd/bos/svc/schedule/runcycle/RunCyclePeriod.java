/*
 * Describes one selectable schedule item with a display name, a key value and the text it
 * contributes to a cron field, covering days of the month, days of the week and months. A static
 * lookup keyed by value holds one shared instance per day, weekday and month, and getBy, getList
 * and getCronValue resolve keys through it. The instance methods build fresh option lists on every
 * call. Equality and hashing use only the value.
 */
package kd.bos.svc.schedule.runcycle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
public class RunCyclePeriod implements Serializable {

    private static final String BOS_SVC_COMMON = "bos-svc-common";

    private static final String MONTH_TAG = "month";

    /**
     * Cron values count Sunday as 1 and Monday as 2. This list has to stay declared above the
     * static block, which reads it while filling the lookup.
     */
    public static final List<RunCyclePeriod> WEEKS = Arrays.asList(
            new RunCyclePeriod(ResManager.loadKDString("星期一", "RunCyclePeriod_0", BOS_SVC_COMMON), "Monday", "2"),
            new RunCyclePeriod(ResManager.loadKDString("星期二", "RunCyclePeriod_1", BOS_SVC_COMMON), "Tuesday", "3"),
            new RunCyclePeriod(ResManager.loadKDString("星期三", "RunCyclePeriod_2", BOS_SVC_COMMON), "Wednesday", "4"),
            new RunCyclePeriod(ResManager.loadKDString("星期四", "RunCyclePeriod_3", BOS_SVC_COMMON), "Thursday", "5"),
            new RunCyclePeriod(ResManager.loadKDString("星期五", "RunCyclePeriod_4", BOS_SVC_COMMON), "Friday", "6"),
            new RunCyclePeriod(ResManager.loadKDString("星期六", "RunCyclePeriod_5", BOS_SVC_COMMON), "Saturday", "7"),
            new RunCyclePeriod(ResManager.loadKDString("星期日", "RunCyclePeriod_6", BOS_SVC_COMMON), "Sunday", "1")
    );

    /**
     * Keys never collide across groups: days use 1 to 31, weekdays use English day names, and
     * months append MONTH_TAG, so month 3 is stored under 3month and does not overwrite day 3.
     */
    public static final Map<String, RunCyclePeriod> VALUE_MAPS;
    public static final List<RunCyclePeriod> MONTH_DAYS;

    private static final long serialVersionUID = -8263938506549124688L;

    static {
        Map<String, RunCyclePeriod> map = new HashMap<>(16);
        List<RunCyclePeriod> list = new ArrayList<>(31);
        // 天
        for (int i = 0; i < 31; i++) {
            String day = String.valueOf((i + 1));
            // Both value and cron value are the plain day number, so day 15 has value and cron
            // value 15; names in the static tables are resolved once, when the class loads.
            RunCyclePeriod v = new RunCyclePeriod(String.format(ResManager.loadKDString("%s日", "RunCyclePeriod_7", BOS_SVC_COMMON), i + 1), day, day);
            map.put(v.getValue(), v);
            list.add(v);
        }
        MONTH_DAYS = Collections.unmodifiableList(list);
        // 周
        for (RunCyclePeriod v : RunCyclePeriod.WEEKS) {
            map.put(v.getValue(), v);
        }
        // 月
        String monthDesc = ResManager.loadKDString("月", "RunCyclePeriod_8", BOS_SVC_COMMON);
        for (int i = 0; i < 12; i++) {
            String month = String.valueOf((i + 1));
            // The month is added only to the lookup, with a display name of number plus month
            // word, value such as 12month and cron value 12.
            RunCyclePeriod runCyclePeriod = new RunCyclePeriod(month + monthDesc, month + MONTH_TAG, month);
            map.put(runCyclePeriod.getValue(), runCyclePeriod);
        }
        VALUE_MAPS = Collections.unmodifiableMap(map);
    }

    /**
     * Builds new instances and loads names on each call instead of returning WEEKS, so callers can
     * change items without touching the shared ones.
     */
    public List<RunCyclePeriod> getWeeks() {
        return Arrays.asList(
                new RunCyclePeriod(ResManager.loadKDString("星期一", "RunCyclePeriod_0", BOS_SVC_COMMON), "Monday", "2"),
                new RunCyclePeriod(ResManager.loadKDString("星期二", "RunCyclePeriod_1", BOS_SVC_COMMON), "Tuesday", "3"),
                new RunCyclePeriod(ResManager.loadKDString("星期三", "RunCyclePeriod_2", BOS_SVC_COMMON), "Wednesday", "4"),
                new RunCyclePeriod(ResManager.loadKDString("星期四", "RunCyclePeriod_3", BOS_SVC_COMMON), "Thursday", "5"),
                new RunCyclePeriod(ResManager.loadKDString("星期五", "RunCyclePeriod_4", BOS_SVC_COMMON), "Friday", "6"),
                new RunCyclePeriod(ResManager.loadKDString("星期六", "RunCyclePeriod_5", BOS_SVC_COMMON), "Saturday", "7"),
                new RunCyclePeriod(ResManager.loadKDString("星期日", "RunCyclePeriod_6", BOS_SVC_COMMON), "Sunday", "1")
        );
    }


    /**
     * The added NatureDay and weekday items are not in VALUE_MAPS, so getBy and getList cannot
     * resolve them.
     */
    public List<RunCyclePeriod> getAllWeeks() {
        List<RunCyclePeriod> runCyclePeriods = new ArrayList<>(getWeeks());
        runCyclePeriods.add(new RunCyclePeriod(ResManager.loadKDString("自然日", "RunCyclePeriod_9", BOS_SVC_COMMON), "NatureDay", "8"));
        runCyclePeriods.add(new RunCyclePeriod(ResManager.loadKDString("工作日", "RunCyclePeriod_10", BOS_SVC_COMMON), "weekday", "9"));
        return runCyclePeriods;
    }

    public List<RunCyclePeriod> getMonthDays() {
        List<RunCyclePeriod> list = new ArrayList<>(31);
        // 天
        for (int i = 0; i < 31; i++) {
            String day = String.valueOf((i + 1));
            RunCyclePeriod v = new RunCyclePeriod(String.format(ResManager.loadKDString("%s日", "RunCyclePeriod_7", BOS_SVC_COMMON), i + 1), day, day);
            list.add(v);
        }
        return Collections.unmodifiableList(list);
    }

    public List<RunCyclePeriod> getMonths() {
        List<RunCyclePeriod> months = new ArrayList<>(12);
        // 月
        String monthDesc = ResManager.loadKDString("月", "RunCyclePeriod_8", BOS_SVC_COMMON);
        for (int i = 0; i < 12; i++) {
            String month = String.valueOf((i + 1));
            months.add(new RunCyclePeriod(month + monthDesc, month + MONTH_TAG, month));
        }
        return Collections.unmodifiableList(months);
    }

    /**
     * Returns the shared instance for an exact key, or null when absent; getBy("Friday") gives the
     * item with cron value 6.
     */
    public static RunCyclePeriod getBy(String value) {
        return VALUE_MAPS.get(value);
    }

    /**
     * Keeps, in input order and with duplicates, only the tokens found in the lookup; blank input
     * gives an empty modifiable list, and Monday,,xx,5 yields Monday then day 5.
     */
    public static List<RunCyclePeriod> getList(String value) {
        List<RunCyclePeriod> list = new ArrayList<>();
        if (StringUtils.isBlank(value)) {
            return list;
        }
        String[] arr = value.split(",");
        RunCyclePeriod v;
        for (String s : arr) {
            v = RunCyclePeriod.VALUE_MAPS.get(s);
            if (StringUtils.isNotBlank(s) && null != v) {
                list.add(v);
            }
        }
        return list;
    }

    /**
     * An item built this way and filled through setters has no cron value of its own, so
     * getCronValue falls back to the lookup.
     */
    public RunCyclePeriod() {
    }

    private RunCyclePeriod(String name, String value, String cronValue) {
        this.name = name;
        this.value = value;
        this.cronValue = cronValue;
    }

    private String name;
    private String value;
    private String cronValue;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * When the item's own cron value is blank, this returns the cron value of the shared item with
     * the same key, or an empty string if there is none; an item holding only 3month yields 3.
     */
    public String getCronValue() {
        if (StringUtils.isNotBlank(cronValue)) {
            return cronValue;
        }
        RunCyclePeriod runCyclePeriod = VALUE_MAPS.get(value);
        return runCyclePeriod == null ? "" : runCyclePeriod.getCronValue();
    }

    @KSMethod
    @SimplePropertyAttribute
    public String getName() {
        return name;
    }

    @KSMethod
    @SimplePropertyAttribute(isPrimaryKey = true)
    public String getValue() {
        return value;
    }

    /**
     * Blank values, including null, hash like an empty string, which avoids a null dereference and
     * keeps equal values hashing alike.
     */
    @Override
    public int hashCode() {
        String tmp = StringUtils.isBlank(this.value) ? "" : this.value;
        return tmp.hashCode();
    }

    /**
     * Only value is compared, so names and cron values are ignored, and two items with null values
     * are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (obj instanceof RunCyclePeriod) {
            RunCyclePeriod tmp = (RunCyclePeriod) obj;
            if (null == this.value) {
                return tmp.getValue() == null;
            }
            return this.value.equals(tmp.getValue());
        }
        return false;
    }

}
