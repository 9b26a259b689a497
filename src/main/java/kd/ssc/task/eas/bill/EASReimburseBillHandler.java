/*
 * Handles reimbursement bills. process adds the bill's cost company id to a set the caller owns
 * and passes in, so ids from many bills gather in one set. getOpinion copies the bill's opinion
 * text into the caller's map under the key opinion.
 */
package kd.ssc.task.eas.bill;

import java.util.HashMap;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * EAS报销单（eas_reimbursebill）的任务单据处理器
 */
public class EASReimburseBillHandler extends EASTaskBillHandler {

    /**
     * 收集单据的成本公司（bos_org）
     */
    @Override
    public void process(DynamicObject dataEntity, Set<Long> costcompany) {
        long companyId = dataEntity.getLong("costcompany.id");
        // A zero id is skipped, so the set never gets a 0 entry for a bill with no cost company.
        if (companyId != 0) {
            costcompany.add(companyId);
        }
    }

    @Override
    public void getOpinion(DynamicObject dataEntity, HashMap<String, Object> opinionMap) {
        opinionMap.put("opinion", dataEntity.getString("opinion"));
    }
}
