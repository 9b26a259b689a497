// Stand-in of the platform's host: does what the platform does to approve one task through the EAS facade.
package example;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.ssc.task.eas.EasTaskFacadeImpl;

/**
 * Usage: {@code ApproveExample TASK_ID USER_ID [OPINION]}, with the platform's database and data script named by the
 * system properties {@code kd.bos.db.url} and {@code kd.bos.db.data}. Approves the task as that user (whose EAS
 * user is the handler), then prints the approval opinions that EAS returns for the task's bill.
 */
public class ApproveExample {

    public static void main(String[] args) throws Exception {
        long taskId = Long.parseLong(args[0]);
        RequestContext.get().setUserId(args[1]);
        Map<String, String> easUser = SysIntegrationServiceHelper.getExternalData(1L, "bos_user", args[1], null, null);
        EasTaskFacadeImpl facade = new EasTaskFacadeImpl();
        facade.approve(taskId, easUser.get("id"), true, args.length > 2 ? args[2] : "同意", null, 0, null, false, null);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        System.out.println(facade.getApprovalOpinion(task.getString("billid"), null, taskId));
    }
}
