/*
 * Tests the expense board data for a shared service centre. insertTasks builds open tasks in
 * centres 100 and 200 and completed history rows, one of them dated before the current year. The
 * checks then cover the top counts, the completed sums, each person's progress, the efficiency
 * ranking and its averages. Person 1, 张三, comes from the sample data. Later tests check the empty
 * results for a centre with no tasks or a non-numeric id, and which centres the current user may
 * pick.
 */
package kd.ssc.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.ssc.task.util.DateUtil;
import kd.ssc.task.util.ExpenseBoardApiServiceUtil;

public class ExpenseBoardTest extends PlatformTestBase {

    private static List<Map<String, Object>> board(String sscId) {
        return ExpenseBoardApiServiceUtil.getExpenseBoardShowData(Collections.singletonMap((Object) "sscId", (Object) sscId));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> part(List<Map<String, Object>> board, int index, String key) {
        return (List<Map<String, Object>>) board.get(index).get(key);
    }

    private static void insertTasks() throws Exception {
        sql("insert into bos_user values (2, '李四'), (3, '王五')");
        // Task 2005 belongs to centre 200 and must not count toward centre 100.
        sql("insert into task_task (id, sscid, personid, pooltype, expirestate) values (2001, 100, 2, 'tobedis', '0'),"
                + " (2002, 100, 2, 'processing', '1'), (2003, 100, 3, 'touploadimage', '0'), (2004, 100, 1, 'processing', '1'),"
                + " (2005, 200, 1, 'processing', '1')");
        Date today = DateUtil.getCurDateForm(new Date(), true);
        String history = "insert into task_taskhistory (id, sscid, personid, pooltype, autoprocess, coefficient, costwaittime, completetime)"
                + " values (?, 100, ?, 'complete', '0', ?, ?, ?)";
        sql(history, 3001, 1, 1, 10, today);
        sql(history, 3002, 1, 0, null, today);
        sql(history, 3003, 2, 2, 5, today);
        // Task 3004 finished one day before the first day of the current year.
        sql(history, 3004, 3, 1, 1, new Date(DateUtil.getFirstDayOfYear(today).getTime() - 86400000L));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boardShowsCountsDistributionAndRanking() throws Exception {
        insertTasks();
        List<Map<String, Object>> board = board("100");

        List<Map<String, Object>> top = part(board, 0, "top");
        assertEquals(Arrays.asList("4", "1", "2"), Arrays.asList(top.get(0).get("value"), top.get(1).get("value"), top.get(2).get("value")));

        List<Map<String, Object>> bottom = part(board, 1, "bottom");
        List<Map<String, Object>> completed = (List<Map<String, Object>>) bottom.get(0).get("task");
        // Each of the three completed sums is 3: the three rows finished today count, and 3004
        // counts in none of them.
        assertEquals(Arrays.asList(3, 3, 3), Arrays.asList(completed.get(0).get("sum"), completed.get(1).get("sum"), completed.get(2).get("sum")));

        List<Map<String, Object>> progress = (List<Map<String, Object>>) bottom.get(1).get("progress");
        assertEquals(Arrays.asList("张三", "李四", "王五"), progress.get(0).get("xAxisData"));
        // achieved counts completions in the year (张三 3001 and 3002, 李四 3003, 王五 none); expired
        // counts centre 100's tasks with expirestate 1, which are 2004 and 2002.
        assertEquals("[{achieved=[2, 1, 0]}, {processing=[1, 0, 0]}, {expired=[1, 1, 0]}]", progress.get(1).get("data").toString());

        Map<String, Object> rank = bottom.get(2);
        List<Map<String, Object>> ranked = (List<Map<String, Object>>) rank.get("rank");
        // 王五 has no completion in the year, so only two people are ranked.
        assertEquals(2, ranked.size());
        assertEquals(Arrays.asList("张三", 2, new BigDecimal("5.01"), "url(.//images//first.png)"),
                Arrays.asList(ranked.get(0).get("name"), ranked.get(0).get("num"), ranked.get(0).get("speed"), ranked.get(0).get("bg")));
        assertEquals(Arrays.asList("李四", 2, new BigDecimal("2.50"), "url(.//images//second.png)"),
                Arrays.asList(ranked.get(1).get("name"), ranked.get(1).get("num"), ranked.get(1).get("speed"), ranked.get(1).get("bg")));
        Map<String, Object> avg = ((List<Map<String, Object>>) rank.get("avgrank")).get(0);
        assertEquals(2L, avg.get("avgtaskcount"));
        // 3.75 comes from the two speeds 5.01 and 2.50, whose mean 3.755 is kept to two places;
        // avgtaskcount 2 is the mean of the two nums.
        assertEquals(new BigDecimal("3.75"), avg.get("avgtaskefficiency"));
        assertEquals(Arrays.asList("1", 100L), rank.get("account"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void centreWithoutTasksGivesZeroesAndBadIdNothing() {
        // Centre 999 has no tasks, so the counts and efficiency are zero and the ranking is empty.
        List<Map<String, Object>> board = board("999");
        assertEquals("0", part(board, 0, "top").get(2).get("value"));
        Map<String, Object> rank = part(board, 1, "bottom").get(2);
        assertTrue(((List<?>) rank.get("rank")).isEmpty());
        assertEquals(BigDecimal.ZERO, ((List<Map<String, Object>>) rank.get("avgrank")).get(0).get("avgtaskefficiency"));
        // A non-numeric centre id gives no board at all.
        assertTrue(board("abc").isEmpty());
    }

    @Test
    public void orgDataIsPermittedSharedServiceCentres() {
        sql("insert into bos_org values (200, '财务部', 'F2', 'T2', '0'), (300, '另一中心', 'F3', 'T3', '1')");
        sql("insert into perm_userorg values (1, 200)");
        // Only centre 100 is returned, not organisations 200 or 300 added here; removing all
        // permission rows empties the result.
        assertEquals(Collections.singletonMap(100L, "共享中心"), ExpenseBoardApiServiceUtil.getExpenseBoardOrgData());
        sql("delete from perm_userorg");
        assertTrue(ExpenseBoardApiServiceUtil.getExpenseBoardOrgData().isEmpty());
    }
}
