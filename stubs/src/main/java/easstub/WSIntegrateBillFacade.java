// Stand-in of the ERP (EAS): its bill integration service: workflow decisions, petty cash, loans and attachments.
package easstub;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WSIntegrateBillFacade {

    /** Records the decision on the bill of the job's assignment ({@code assignId}). */
    @SuppressWarnings("unchecked")
    public String dealTaskResult(String jobJson, String handlerJson, boolean isPass, String opinion, String billJson) {
        EasStub.call("dealTaskResult", true, jobJson, handlerJson, isPass, opinion, billJson);
        Map<String, Object> job = EasStub.fromJson(jobJson);
        String billId = (String) EasStub.entry("assignments", (String) job.get("assignId")).get("billId");
        Map<String, Object> decision = new LinkedHashMap<>();
        decision.put("assignId", job.get("assignId"));
        decision.put("handler", EasStub.fromJson(handlerJson).get("id"));
        decision.put("isPass", isPass);
        decision.put("opinion", opinion);
        decision.put("job", job);
        decision.put("bill", EasStub.fromJson(billJson));
        Map<String, Object> bill = (Map<String, Object>) EasStub.section("bills").computeIfAbsent(billId, k -> new LinkedHashMap<>());
        ((List<Object>) bill.computeIfAbsent("approvals", k -> new ArrayList<>())).add(decision);
        return "ok";
    }

    /** The decisions recorded on the bill, as a JSON list. */
    @SuppressWarnings("unchecked")
    public String getApprove(String billId, String procinstId) {
        EasStub.call("getApprove", true, billId, procinstId);
        Map<String, Object> bill = (Map<String, Object>) EasStub.section("bills").get(billId);
        return EasStub.toJson(bill == null ? Collections.emptyList() : bill.getOrDefault("approvals", Collections.emptyList()));
    }

    /** {"amount": ...} of the bill, or "" for an unknown bill. */
    @SuppressWarnings("unchecked")
    public String getAcctAmount(String billId) {
        EasStub.call("getAcctAmount", true, billId);
        Map<String, Object> bill = (Map<String, Object>) EasStub.section("bills").get(billId);
        return bill == null ? "" : EasStub.toJson(Collections.singletonMap("amount", bill.get("amount")));
    }

    /** The applier's loans of the source bill type, as a JSON list. */
    @SuppressWarnings("unchecked")
    public String getLoanData(String json) {
        EasStub.call("getLoanData", true, json);
        Map<String, Object> param = EasStub.fromJson(json);
        Map<String, Object> loans = (Map<String, Object>) EasStub.section("appliers").get(param.get("applier"));
        if (loans == null) {
            return "applierUserid not found Error";
        }
        return EasStub.toJson(loans.getOrDefault(param.get("sourceBillType"), Collections.emptyList()));
    }

    public String getAttachmentSize(String attachmentId) {
        EasStub.call("getAttachmentSize", true, attachmentId);
        return String.valueOf(Base64.getDecoder().decode((String) EasStub.entry("attachments", attachmentId).get("content")).length);
    }

    /** The attachment's content, base64. */
    public String getAttachment(String attachmentId) {
        EasStub.call("getAttachment", true, attachmentId);
        return (String) EasStub.entry("attachments", attachmentId).get("content");
    }

    public String addAttachment(String billId, String attachmentId, String name, String content) {
        EasStub.call("addAttachment", true, billId, attachmentId, name);
        EasStub.entry("bills", billId);
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("billId", billId);
        attachment.put("name", name);
        attachment.put("content", content);
        EasStub.section("attachments").put(attachmentId, attachment);
        return attachmentId;
    }

    public String deleteAttachment(String billId, String attachmentId) {
        EasStub.call("deleteAttachment", true, billId, attachmentId);
        if (!billId.equals(EasStub.entry("attachments", attachmentId).get("billId"))) {
            throw new IllegalArgumentException("attachment " + attachmentId + " is not on bill " + billId);
        }
        EasStub.section("attachments").remove(attachmentId);
        return attachmentId;
    }
}
