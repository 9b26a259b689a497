/*
 * Tests EASTaskBillHandler through its reimbursement subclass. It covers reading a bill's prepared
 * amount from EAS, importing an applier's loan entries into task_loan, and reading cost company
 * and opinion fields from bill JSON. Loan import is checked for adding, updating and marking rows,
 * and for its two failure cases. EasStub sections are edited in place before calls to control what
 * EAS returns.
 */
package kd.ssc.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import easstub.EasStub;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.ssc.task.eas.bill.EASReimburseBillHandler;
import kd.ssc.task.eas.bill.EASTaskBillHandler;

public class EASTaskBillHandlerTest extends PlatformTestBase {

    private final EASTaskBillHandler handler = new EASReimburseBillHandler();

    private static Map<String, Object> loan(String entryid) {
        // Each entry id is expected to match a row; get(0) fails if none does.
        return DB.query("select * from task_loan where entryid = ?", new ArrayList<>(Arrays.asList((Object) entryid))).get(0);
    }

    @Test
    public void preparedAmountComesFromEas() {
        // A known bill returns its amount; the unknown bill B404 gives zero with two decimals
        // instead of an error.
        assertEquals(new BigDecimal("1200.50"), handler.getPreparedAmt("B001"));
        assertEquals(new BigDecimal("0.00"), handler.getPreparedAmt("B404"));
        // A non-numeric amount must raise GetPreparedAmtException.
        EasStub.section("bills").put("B002", Collections.singletonMap("amount", "n/a"));
        try {
            handler.getPreparedAmt("B002");
            fail();
        } catch (KDException e) {
            assertEquals("fi.ssc.GetPreparedAmtException", e.getErrorCode().getCode());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void importLoanbillAddsUpdatesAndExpires() {
        Map<String, Object> loans = (Map<String, Object>) EasStub.section("appliers").get("easUser1");
        Object known = ((List<Object>) loans.get("dailyLoan")).get(0);
        // Entry E2 is a copy of the known entry, with a currency code that has no mapping.
        Map<String, Object> loan = new HashMap<>((Map<String, Object>) known);
        loan.put("entryid", "E2");
        loan.put("currency", "unmapped");
        loans.put("dailyLoan", Arrays.asList(known, loan));
        // E1 matches an incoming entry; E0 has no match in EAS.
        sql("insert into task_loan (id, applier, sourcetype, entryid, cause, billtype) values (1, 1, '1', 'E1', '旧', '借款单'), (2, 1, '1', 'E0', '旧', '借款单')");

        handler.importLoanbill(1L, "借款单", "dailyLoan");

        // E1 is updated from EAS with its currency mapped to 7. E2 is added with null currency and
        // applier 1. E0, missing from EAS, changes to sourcetype 2.
        assertEquals("差旅借款", loan("E1").get("cause"));
        assertEquals("1", loan("E1").get("sourcetype"));
        assertEquals(7L, loan("E1").get("currency"));
        assertEquals("1", loan("E2").get("sourcetype"));
        assertEquals(null, loan("E2").get("currency"));
        assertEquals(1L, loan("E2").get("applier"));
        assertEquals("2", loan("E0").get("sourcetype"));
    }

    @Test
    public void importLoanbillFailsForUnmappedOrUnknownApplier() {
        try {
            // User 2 has no external mapping, so the import fails with the configuration message.
            handler.importLoanbill(2L, "借款单", "dailyLoan");
            fail();
        } catch (KDException e) {
            assertEquals("单据申请人没有与外部系统用户映射关系，请在“基础服务”中配置。", e.getMessage());
        }
        // Once user 2 maps to an EAS user that EAS does not know, the error changes to
        // ImportLoanBillException and names that user.
        sql("insert into sys_integration values (1, 'bos_user', '2', 'easNobody')");
        try {
            handler.importLoanbill(2L, "借款单", "dailyLoan");
            fail();
        } catch (KDException e) {
            assertEquals("fi.ssc.ImportLoanBillException", e.getErrorCode().getCode());
            assertTrue(e.getMessage().contains("easNobody"));
        }
    }

    @Test
    public void companyTaxMapsCostCompanyFirmNameToTaxNumber() {
        // The keys are written costCompany and OPINION, so the lookup must not depend on key case;
        // company 100 maps a firm name to its tax number.
        String bill = "{\"costCompany\": {\"id\": 100, \"name\": \"共享中心\"}, \"OPINION\": \"同意\"}";
        assertEquals(Collections.singletonMap("示例有限公司", "91110000000000000X"), handler.getCompanyTax("eas_reimbursebill", bill));
        // Blank bill JSON gives an empty map instead of an error.
        assertTrue(handler.getCompanyTax("eas_reimbursebill", " ").isEmpty());
    }

    @Test
    public void opinionFieldComesFromTheBill() {
        // The opinion is still found when the key is written Opinion.
        assertEquals("同意", handler.getOpinionField("eas_reimbursebill", "{\"Opinion\": \"同意\", \"billno\": \"BX-1\"}").get("opinion"));
    }
}
