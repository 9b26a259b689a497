package kd.ssc.task.bill;

/**
 * 任务单据处理器的基类
 */
public abstract class AbsTaskBillHandler {
}
