/*
 * Lists the four pool states a task can be in, each tied to the lowercase code stored in its
 * pooltype field and returned by getValue.
 */
package kd.ssc.enums;

/**
 * 任务池类型, 存于任务的pooltype
 */
public enum TaskPoolTypeEnum {
    /** 待分配 */
    TO_BE_DIS("tobedis"),
    /** 处理中 */
    PROCESSING("processing"),
    /** 待上传影像 */
    TO_UPLOAD_IMAGE("touploadimage"),
    /** 已完成 */
    COMPLETE("complete");

    private final String value;

    TaskPoolTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
