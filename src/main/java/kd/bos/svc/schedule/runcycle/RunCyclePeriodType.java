/*
 * Lists the schedule period kinds, each with a lowercase value used for storage and lookup and a
 * localized display name. getByValue turns a stored string back into a constant, and toString
 * returns the value rather than the name.
 */
package kd.bos.svc.schedule.runcycle;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.svc.schedule.MultiLangEnumBridge;

/**
 * cron表达式: 秒 分 时 日 月 周 [年]
 */
public enum RunCyclePeriodType implements Serializable {
    //一分钟
    Minute(new MultiLangEnumBridge("分钟", "RunCyclePeriodType_0", "bos-svc-common"), "minute"),
    //一小时
    Hour(new MultiLangEnumBridge("小时", "RunCyclePeriodType_1", "bos-svc-common"), "hour"),
    //一天
    Day(new MultiLangEnumBridge("天", "RunCyclePeriodType_2", "bos-svc-common"), "day"),
    //一周
    Week(new MultiLangEnumBridge("周", "RunCyclePeriodType_3", "bos-svc-common"), "week"),
    //一个月
    Month(new MultiLangEnumBridge("月", "RunCyclePeriodType_4", "bos-svc-common"), "month"),
    //一年
    Year(new MultiLangEnumBridge("年", "RunCyclePeriodType_5", "bos-svc-common"), "year"),
    //自定义(cron)
    Cron(new MultiLangEnumBridge("自定义", "RunCyclePeriodType_6", "bos-svc-common"), "cron");

    private String value;

    private RunCyclePeriodType(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    public String getName() {
        if (bridge == null) {
            return "";
        }
        return bridge.loadKDString();
    }

    /**
     * Instance field initializers run before the constructor body, so this null is always replaced
     * by the constructor argument; getName still treats a null bridge as an empty name.
     */
    private MultiLangEnumBridge bridge = null;

    public String getValue() {
        return this.value;
    }

    /**
     * Blank input gives null, and matching is exact and case-sensitive, so week finds Week while
     * Week finds nothing.
     */
    public static RunCyclePeriodType getByValue(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return Arrays.stream(RunCyclePeriodType.values())
                .filter(t -> t.getValue().equals(value)).findFirst().orElse(null);
    }

    private static class Constants {
        private static final String BOS_EARLYWARN = "bos-earlywarn";
    }
}
