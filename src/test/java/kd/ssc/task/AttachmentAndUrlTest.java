/*
 * Tests EasTaskFacadeImpl against EasStub and the sample tables: attachment sync and fetch, and
 * the single sign-on addresses for embedded bill views and workflow charts. Each case inserts rows
 * through sql, calls the facade, and then checks the EasStub sections or the exact address built
 * from the loopback port. The sso helper builds expected addresses the same way casEasUrl does, so
 * a change to URL encoding or to the sign-on path breaks these checks.
 */
package kd.ssc.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import easstub.EasStub;
import kd.ssc.task.eas.EasTaskFacadeImpl;

public class AttachmentAndUrlTest extends PlatformTestBase {

    private final EasTaskFacadeImpl facade = new EasTaskFacadeImpl();

    private String sso(String target) throws Exception {
        // The target is encoded once before it becomes redirectUrl.
        return "http://127.0.0.1:" + port() + "/portal/sso?redirectUrl=" + URLEncoder.encode(target, "UTF-8");
    }

    @Test
    public void addedAttachmentIsSentAndDeletedOneRemoved() {
        // Attachment 5 is named a.txt and holds the five bytes of hello.
        sql("insert into bos_attachment values (5, 'a.txt', ?)", "hello".getBytes(StandardCharsets.UTF_8));
        facade.synAttachmentToExternal("add", 5L, "B001", null);
        Map<?, ?> sent = (Map<?, ?>) EasStub.section("attachments").get("5");
        assertEquals("B001", sent.get("billId"));
        assertEquals("a.txt", sent.get("name"));
        // aGVsbG8= is the base64 text of hello, so the content must be encoded before it is sent.
        assertEquals("aGVsbG8=", sent.get("content"));

        // A modify action must leave the stored record equal to the one that add sent.
        facade.synAttachmentToExternal("modify", 5L, "B001", null);
        assertEquals(sent, EasStub.section("attachments").get("5"));
        facade.synAttachmentToExternal("delete", 5L, "B001", null);
        assertFalse(EasStub.section("attachments").containsKey("5"));
    }

    @Test
    public void attachmentHasSizeAndContentFromEas() throws Exception {
        Map<?, ?> attachment = facade.getAttachment(Collections.singletonMap("attachmentID", (Object) "ATT1"));
        // size is reported as text and matches the seven bytes read below.
        assertEquals("7", attachment.get("size"));
        // A 16-byte buffer holds all seven bytes, and one read returns how many were filled.
        byte[] data = new byte[16];
        assertEquals("invoice", new String(data, 0, ((InputStream) attachment.get("data")).read(data), StandardCharsets.UTF_8));
        // Without attachmentID in the map, the call must fail with NullPointerException.
        try {
            facade.getAttachment(new HashMap<>());
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void embedViewUrlWrapsExtParamUrlInSso() throws Exception {
        // Task 1001 gets a view address template that ends in id=.
        sql("insert into task_ext_param values (1, 1001, '{\"url\":\"http://view/bill?id=\"}', '1')");
        // The expected address is the template plus the bill id plus &debug=true, wrapped once in
        // sign-on.
        assertEquals(sso("http://view/bill?id=B001&debug=true"), facade.getEmbedViewUrl("B001", "1001", false));
        // An empty task id, or a history lookup for a task with no history parameter, gives an
        // empty string.
        assertEquals("", facade.getEmbedViewUrl("B001", "", false));
        assertEquals("", facade.getEmbedViewUrl("B001", "1001", true));
    }

    @Test
    public void qualityTaskUsesItsSourceTaskFromHistory() throws Exception {
        // A quality-sampling task points to source task 900, whose address lives only in the
        // history parameter table.
        sql("insert into task_task (id, billid, qualitysamplelibrary, sourcetaskid) values (1002, 'B001', 9, '900')");
        sql("insert into taskhis_ext_param values (2, 900, '{\"url\":\"http://his/bill?id=\"}', '1')");
        assertEquals(sso("http://his/bill?id=B001&debug=true"), facade.getEmbedViewUrl("B001", "1002", false));
    }

    @Test
    public void embedWfUrlIsFlowchartOfTheTasksBill() throws Exception {
        // Task 900 exists only in history, with bill B900.
        sql("insert into task_taskhistory (id, billid) values (900, 'B900')");
        String flowchart = "http://127.0.0.1:" + port() + "/portal/workflow/flowchart?billId=";
        // Task 1001 belongs to bill B001 in the sample data.
        assertEquals(sso(flowchart + "B001"), facade.getEmbedWFUrl(1001L, false));
        assertEquals(sso(flowchart + "B900"), facade.getEmbedWFUrl(900L, true));
        // Looking up the history-only task 900 without isHis finds no bill, so the result is
        // empty.
        assertEquals("", facade.getEmbedWFUrl(900L, false));
    }
}
