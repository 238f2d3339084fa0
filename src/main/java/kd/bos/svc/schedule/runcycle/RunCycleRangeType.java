/*
 * How long a run cycle lasts: from its start date on, or between its start and end dates. The
 * name is the code stored in RunCycle.rangeType and resolved again with getByName.
 */
package kd.bos.svc.schedule.runcycle;

public enum RunCycleRangeType {
    FromStartDate("fromstartdate"),
    DateRange("daterange");

    private final String name;

    RunCycleRangeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Blank or unknown names give null. */
    public static RunCycleRangeType getByName(String name) {
        for (RunCycleRangeType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
