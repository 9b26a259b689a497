/*
 * Holds the expiry code "1" stored in a task's expirestate field for an overdue task.
 */
package kd.ssc.task.common;

/**
 * 超期状态, 存于任务的expirestate
 */
public enum Expirestate {
    /** 已超期 */
    Yes("1");

    private final String value;

    Expirestate(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
