// Stand-in for the host platform's thread-pool priority levels: a level number per constant.
package kd.bos.unifiedthreadpool.tasktype;

public enum Priority {
    TWO(2);

    private final int level;

    Priority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public static Priority getByLevel(int level) {
        for (Priority p : values()) {
            if (p.level == level) {
                return p;
            }
        }
        throw new IllegalArgumentException("unknown priority level " + level);
    }
}
