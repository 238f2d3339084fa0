/*
 * Maps position codes 1 to 5 and L to localized ordinal labels from first to last, and turns a
 * comma-separated code string into those labels.
 */
package kd.bos.svc.schedule.runcycle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.svc.schedule.MultiLangEnumBridge;

public enum RunCycleNumberEnum {
    FIRST("1", new MultiLangEnumBridge("第一个", "RunCycleNumberEnum_0", "bos-svc-common")),
    SECOND("2", new MultiLangEnumBridge("第二个", "RunCycleNumberEnum_1", "bos-svc-common")),
    THIRD("3", new MultiLangEnumBridge("第三个", "RunCycleNumberEnum_2", "bos-svc-common")),
    FOURTH("4", new MultiLangEnumBridge("第四个", "RunCycleNumberEnum_3", "bos-svc-common")),
    FIFTH("5", new MultiLangEnumBridge("第五个", "RunCycleNumberEnum_4", "bos-svc-common")),
    LAST("L", new MultiLangEnumBridge("最后一个", "RunCycleNumberEnum_5", "bos-svc-common"));

    private String value;
    private MultiLangEnumBridge desc;

    RunCycleNumberEnum(String value, MultiLangEnumBridge desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc(){
        return desc.getDescription();
    }

    /**
     * Blank input gives an empty string. Otherwise each comma-separated token is matched exactly
     * against the codes and the first matching label is kept, so 1,L yields the first and last
     * labels. Unknown tokens are dropped and repeated tokens repeat their label; StringUtils.join
     * builds the result.
     */
    public static String getDesc(String value) {
        List<String> descList = new ArrayList<>(2);
        //如果为空则直接返回
        if (StringUtils.isBlank(value)) {
            return "";
        }
        //对传进来的value进行切分，如果匹配上了，则进行翻译
        String[] splitValue = StringUtils.split(value, ",");
        for (String s : splitValue) {
            for (RunCycleNumberEnum runCycleNumberEnum : RunCycleNumberEnum.values()) {
                if (StringUtils.equals(s,runCycleNumberEnum.getValue())) {
                    descList.add(runCycleNumberEnum.getDesc());
                    break;
                }
            }
        }
        return StringUtils.join(descList);
    }
}
