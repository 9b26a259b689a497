/*
 * Tests the EAS calls of EasTaskFacadeImpl and EasImageFacadeImpl against EasStub: login, approval
 * and embedded approval, reading opinions, changing an assignment's performer, and image rescans.
 * Decisions sent to EAS are read back from the approvals list of bill B001 in the bills section,
 * so each check sees what actually reached EAS. Login failure is forced by changing the stored
 * password in bas_easconfig.
 */
package kd.ssc.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import easstub.EasStub;
import kd.bos.exception.KDException;
import kd.ssc.task.eas.EASConfig;
import kd.ssc.task.eas.EasImageFacadeImpl;
import kd.ssc.task.eas.EasTaskFacadeImpl;

public class EasWorkflowTest extends PlatformTestBase {

    private final EasTaskFacadeImpl facade = new EasTaskFacadeImpl();

    @SuppressWarnings("unchecked")
    private static Map<String, Object> bill(String id) {
        return (Map<String, Object>) EasStub.section("bills").get(id);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> decisions() {
        return (List<Map<String, Object>>) bill("B001").get("approvals");
    }

    @Test
    public void loginFromStoredConfigGivesSession() {
        // The stored settings must log in and give a non-empty session.
        assertFalse(EASConfig.loginEAS(EASConfig.getConfig()).getSessionId().isEmpty());
    }

    @Test
    public void wrongPasswordEndsInLoginFailure() throws Exception {
        // With a wrong password, any EAS call must fail with the localized login message.
        sql("update bas_easconfig set password = 'wrong'");
        try {
            facade.getApprovalOpinion("B001", null, 1001L);
            fail();
        } catch (KDException e) {
            assertEquals("登录EAS系统失败。", e.getMessage());
        }
    }

    @Test
    public void approveRecordsDecisionOnTheBill() throws Exception {
        // approve with null bizData still sends a bill map that holds billId, as getBillReturnJson
        // builds it.
        assertTrue(facade.approve(1001L, "easUser1", false, "金额不符", null, 0, null, false, null));
        Map<String, Object> decision = decisions().get(0);
        assertEquals("easUser1", decision.get("handler"));
        assertEquals(false, decision.get("isPass"));
        assertEquals("金额不符", decision.get("opinion"));
        assertEquals("B001", ((Map<?, ?>) decision.get("bill")).get("billId"));
        // An ordinary decision sends no ISCALLBACK flag.
        assertNull(((Map<?, ?>) decision.get("job")).get("ISCALLBACK"));
    }

    @Test
    public void administratorDecisionThreeSendsFixedHandlerAndCallback() throws Exception {
        // An administrator's decision 3 sends a fixed handler instead of easUser1, sets ISCALLBACK
        // and passes 3 as handlerOpinion.
        facade.approve(1001L, "easUser1", true, "退回", null, 3, null, true, null);
        Map<String, Object> decision = decisions().get(0);
        assertEquals("3qCfndVyQ7ylvLQ3zTWgmxO33n8=", decision.get("handler"));
        assertEquals(true, ((Map<?, ?>) decision.get("job")).get("ISCALLBACK"));
        assertEquals(3, ((Map<?, ?>) decision.get("job")).get("handlerOpinion"));
    }

    @Test
    public void embedApproveSendsMarkerAndReportsFailure() throws Exception {
        assertTrue(facade.embedApprove(1001L, "easUser1", true, "同意", null, 0, null, false, null));
        // embedApprove sends a marker map instead of bill data.
        assertEquals(Collections.singletonMap("embedBill", "embedBill"), decisions().get(0).get("bill"));

        // An assignment that EAS does not know makes embedApprove fail with EmbedApproveError.
        sql("update task_task set assignid = 'UNKNOWN'");
        try {
            facade.embedApprove(1001L, "easUser1", true, "同意", null, 0, null, false, null);
            fail();
        } catch (KDException e) {
            assertEquals("fi.ssc.EmbedApproveError", e.getErrorCode().getCode());
        }
        // Only the first decision is recorded; the failed call adds nothing.
        assertEquals(1, decisions().size());
    }

    @Test
    public void approvalOpinionIsWhatEasHolds() throws Exception {
        bill("B001").put("approvals", Arrays.asList(Collections.singletonMap("opinion", "已阅")));
        // The opinion comes back as the JSON of the approvals EAS holds.
        assertEquals("[{\"opinion\":\"已阅\"}]", facade.getApprovalOpinion("B001", "P1", 1001L));
    }

    @Test
    public void updateAssignmentPerformerSetsMappedEasPerson() throws Exception {
        // User 1 maps to EAS person easPerson1, which becomes the assignment's performer.
        facade.updateAssignmentPerformer(1001L, "A001", 1L);
        assertEquals("easPerson1", ((Map<?, ?>) EasStub.section("assignments").get("A001")).get("performer"));
    }

    @Test
    public void unmappedUserFailsBeforeLogin() throws Exception {
        // The password is wrong, yet the error is NoEasPersonMapping, so the mapping check must
        // come before login.
        sql("update bas_easconfig set password = 'wrong'");
        try {
            facade.updateAssignmentPerformer(1001L, "A001", 2L);
            fail();
        } catch (KDException e) {
            assertEquals("fi.ssc.NoEasPersonMapping", e.getErrorCode().getCode());
        }
    }

    @Test
    public void imageRescanAndCancelChangeImageState() throws Exception {
        EasImageFacadeImpl image = new EasImageFacadeImpl();
        // Operator 1 is stored on the bill as its mapped EAS user, easUser1.
        image.imageRescan("IMG1", "B001", "1", "5");
        assertEquals("rescan", bill("B001").get("imageState"));
        assertEquals("easUser1", bill("B001").get("imageOperator"));
        // Cancelling the rescan returns the image state to normal.
        image.cancelReScan("IMG1", "B001", "1", "20");
        assertEquals("normal", bill("B001").get("imageState"));
    }
}
