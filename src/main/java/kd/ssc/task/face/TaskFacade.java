/*
 * Declares the calls the task platform makes on an external ERP for a task. These cover addresses
 * of embedded bill and workflow pages, approval and the other job actions, reading approval
 * opinions, reassigning a performer, and reading or syncing attachments. Job actions report
 * success as a boolean. EasTaskFacadeImpl, which the tests use, exposes these same calls for EAS.
 */
package kd.ssc.task.face;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 任务平台调用外部系统（ERP）的任务接口
 */
public interface TaskFacade {

    /**
     * isHis selects history records; the EAS facade returns an empty string when no address can be
     * built.
     */
    String getEmbedViewUrl(String billID, String taskID, boolean isHis);

    boolean approve(long jobID, String handlerID, boolean isPass, String messages, DynamicObject bizData, int decision,
            String decisionValue, boolean isTaskAdministor, IFormView subView) throws Exception;

    boolean workDone(String action, BigInteger jobID, String handlerID);

    boolean flowBack(BigInteger jobID, String handlerID, String messages, int jobPriorityID, int flowBackStgID);

    boolean discard(BigInteger jobID, String handlerID, String messages);

    boolean pause(BigInteger jobID, String handlerID, String msgTitle, String messages);

    String getApprovalOpinion(String billid, String procinstId, long taskid) throws Exception;

    Map getAttachment(Map<String, Object> paramMap);

    /**
     * The EAS facade is run with the actions add, modify and delete: add sends the attachment,
     * delete removes it, and modify leaves EAS unchanged.
     */
    void synAttachmentToExternal(String action, long attachmentID, String externalBillID, Map<String, Object> syscParam);

    void updateAssignmentPerformer(Long jobid, String assignId, long userID) throws Exception;

    /**
     * Takes the same decision arguments as approve but is declared to throw RemoteException.
     */
    boolean embedApprove(long jobID, String handlerID, boolean isPass, String messages, DynamicObject bizData, int decision,
            String decisionValue, boolean isTaskAdministor, IFormView subView) throws RemoteException;

    String getEmbedWFUrl(Long taskID, boolean isHis);
}
