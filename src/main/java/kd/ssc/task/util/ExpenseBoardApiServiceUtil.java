/*
 * Builds the data for a shared-service-center expense dashboard from live task records
 * (entityName) and completed-task history (completentityName). getExpenseBoardShowData parses the
 * center id and returns a top block of three live task counts from getTaskAmountWithFilters. It
 * also returns a bottom block with completed counts for today, this month and this year, a
 * per-user task distribution chart, and a monthly ranking of users. Every query is limited to the
 * given center id, and time-bound queries also use a start/end pair from getDayRange.
 * getExpenseBoardOrgData is a separate entry that lists the centers the current user may pick, and
 * user names are resolved one id at a time through getUserName.
 */
package kd.ssc.task.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.Expirestate;

/**
 * 汇总费用工作台 API接口辅助类
 */
public class ExpenseBoardApiServiceUtil {

    /**
     * 任务实体
     */
    private static String entityName = "task_task";

    /**
     * Query-name prefix for getTaskAmountWithFilters; the pool type list's toString is appended,
     * so each pool combination gets its own query key.
     */
    private static String algoPrefixTaskAmountWithFilters = "kd.ssc.task.util.ExpenseBoardApiServiceHelper.getTaskAmountWithFilters.";
    /**
     * Query-name prefix for getTaskAmountWithDateRange; the date flag is appended, giving one key
     * per day, month or year count.
     */
    private static String algoPrefixTaskAmountWithDateRange = "kd.ssc.task.util.ExpenseBoardApiServiceHelper.getTaskAmountWithDateRange.";
    /**
     * History entity that holds completed tasks; every completetime-range query reads from it,
     * while live pool counts read entityName.
     */
    private static String completentityName = "task_taskhistory";

    private static final Log log = LogFactory.getLog(ExpenseBoardApiServiceUtil.class);

    /**
     * 日期标识：日
     */
    private static final String FLAG_DAY = "day";
    /**
     * 日期标识：月
     */
    private static final String FLAG_MONTH = "month";

    /**
     * Year flag. Together with FLAG_DAY and FLAG_MONTH it is one of the only three values
     * getDayRange and getTaskAmountWithDateRange recognise; any other flag yields an empty date
     * range and no label text.
     */
    private static final String FLAG_YEAR = "year";

    /**
     * 排名
     */
    private static String algoPrefixMonthTaskRankMap = "kd.ssc.task.util.ExpenseBoardApiServiceUtil.getMonthTaskRankMap";
    private static String algoPrefixTaskAmountWithDateRangeWithRank = "kd.ssc.task.util.ExpenseBoardApiServiceUtil.getTaskAmountWithDateRangeWithRank.";
    private static String algoPrefixExpiredTaskAmountWithDateRangeWithRank = "kd.ssc.task.util.ExpenseBoardApiServiceUtil.getExpiredTaskAmountWithDateRangeWithRank";
    private static String algoPrefixUnExpiredTaskAmountWithDateRangeWithRank = "kd.ssc.task.util.ExpenseBoardApiServiceUtil.getUnExpiredTaskAmountWithDateRangeWithRank";
    /**
     * Prefix for the per-user distribution queries; suffixes such as .alltasks, .alltaskhistory,
     * .processing, .expired or the date flag keep each sub-query's key distinct.
     */
    private static String algoPrefixAllTaskAmountWithDateRangeWithRank = "kd.ssc.task.util.ExpenseBoardApiServiceUtil.getAllTaskAmountWithDateRangeWithRank";

    private static final String TABLE_BOS_USER = "bos_user";

    private static final String TABLE_BOS_ORG = "bos_org";

    /**
     * Row backgrounds for getMonthTaskRankMap: ranks 1, 2 and 3 get these three images in order,
     * and every later rank gets IMAGE_PATH_RANK_DEFAULT.
     */
    private static final String IMAGE_PATH_RANK_FIRST = "url(.//images//first.png)";
    private static final String IMAGE_PATH_RANK_SECOND = "url(.//images//second.png)";
    private static final String IMAGE_PATH_RANK_THIRD = "url(.//images//third.png)";
    private static final String IMAGE_PATH_RANK_DEFAULT = "url(.//images//background.png)";

    private final static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ssc-task");


    /**
     * Entry point. sscId must arrive in params as a String, since any other type fails the cast.
     * The result is a two-element list, [{top: ...}, {bottom: ...}], in that order.
     */
    public static List<Map<String, Object>> getExpenseBoardShowData(Map<Object, Object> params) {
        List<Map<String, Object>> retList = new ArrayList<>();

        String sscIdStr = (String) params.get("sscId");
        // 参数转换
        long sscId;
        // A null or non-numeric id such as "abc" makes parseLong throw NumberFormatException, so
        // the caller gets an empty list rather than a partial board.
        try {
            sscId = Long.parseLong(sscIdStr);
        } catch (NumberFormatException e) {
            log.error("transfer billId error,only support long type sscId:" + sscIdStr);
            return retList;
        }

        // top
        List<Map<String, Object>> topList = getBoardTopShowData(sscId);
        Map<String, Object> topMap = new HashMap<>();
        topMap.put("top", topList);

        // bottom
        List<Map<String, Object>> bottomList = getBoardBottomShowData(sscId);
        Map<String, Object> bottomMap = new HashMap<>();
        bottomMap.put("bottom", bottomList);

        retList.add(topMap);
        retList.add(bottomMap);
        return retList;

    }

    /**
     * Returns a map from id to display name for every organisation the current user has permission
     * for that is also flagged as a shared service center (fisscc = "1"). Both filters must hold.
     */
    public static Map<Long, String> getExpenseBoardOrgData() {

        // The request's user id is parsed as a long before the permission lookup, so a non-numeric
        // user id throws here.
        long userid = Long.parseLong(RequestContext.get().getUserId());
        List<Long> orgIDs = PermissionServiceHelper.getUserOrgs(userid);
        QFilter idFilter = new QFilter("id", "in", orgIDs);
        QFilter issccFilter = new QFilter("fisscc", "=", "1");

        List<QFilter> qFList = new ArrayList<>();
        qFList.add(idFilter);
        qFList.add(issccFilter);

        QFilter[] qF = qFList.toArray(new QFilter[qFList.size()]);
        DynamicObject[] result = BusinessDataServiceHelper.load(TABLE_BOS_ORG, "id,name", qF, null);

        Map<Long, String> orgMap = new HashMap<>(16);
        // No permitted center gives an empty map, not null, so callers can iterate without a null
        // check.
        if (result == null || result.length == 0) {
            // 当前用户没有所属的共享中心，返回空
            return orgMap;
        }


        for (DynamicObject dynObj : result) {
            Long orgId = dynObj.getLong("id");
            //已经根据用户本地化语言定位，这里获取值为用户当前语言获取，这里需要判断值是否为空
            String orgName = dynObj.getLocaleString("name").getLocaleValue();
            if (StringUtils.isEmpty(orgName)) {
                orgName = dynObj.getString("name");
            }

            // A repeated id would overwrite the earlier entry, so each id maps to one name.
            orgMap.put(orgId, orgName);
        }

        return orgMap;

    }

    /**
     * 费用看板顶部数据
     *
     * @param sscId
     * @return
     */
    private static List<Map<String, Object>> getBoardTopShowData(Long sscId) {
        // Produces three entries in fixed order, each holding a value and a localized name:
        // pending (to-be-distributed plus processing pools), to-scan (upload-image pool) and
        // overdue.
        List<Map<String, Object>> retList = new ArrayList<>();
        // 统计  待处理，待扫描， 超期
        Map<String, Object> progressingMap = new HashMap<>();
        Map<String, Object> uploadImageMap = new HashMap<>();
        Map<String, Object> expiredMap = new HashMap<>();
        Map<String, Object> processingValueMap = getTaskAmountWithFilters(Arrays.asList(TaskPoolTypeEnum.TO_BE_DIS.getValue(), TaskPoolTypeEnum.PROCESSING.getValue()), sscId);
        // If the helper logged an error and returned an empty map, String.valueOf turns the
        // missing currentValue into the text "null".
        String processingValue = String.valueOf(processingValueMap.get("currentValue"));
        progressingMap.put("value", processingValue);
        progressingMap.put("name", ResManager.loadKDString("待处理", "ExpenseBoardApiServiceUtil_0", "ssc-task-ext", new Object[0]));

        Map<String, Object> uploadImageValueMap = getTaskAmountWithFilters(Collections.singletonList(TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue()), sscId);
        String uploadImageValue = String.valueOf(uploadImageValueMap.get("currentValue"));
        uploadImageMap.put("value", uploadImageValue);
        uploadImageMap.put("name", ResManager.loadKDString("待扫描", "ExpenseBoardApiServiceUtil_1", "ssc-task-ext", new Object[0]));

        // Passing the COMPLETE pool value does not count completed tasks. getTaskAmountWithFilters
        // treats it as the marker for counting processing-pool tasks whose expirestate is Yes.
        Map<String, Object> expiredValueMap = getTaskAmountWithFilters(Collections.singletonList(TaskPoolTypeEnum.COMPLETE.getValue()), sscId);
        String expiredValue = String.valueOf(expiredValueMap.get("currentValue"));
        expiredMap.put("value", expiredValue);
        expiredMap.put("name", ResManager.loadKDString("已超期", "ExpenseBoardApiServiceUtil_2", "ssc-task-ext", new Object[0]));

        retList.add(progressingMap);
        retList.add(uploadImageMap);
        retList.add(expiredMap);
        return retList;
    }

    /**
     * 费用看板底部数据
     *
     * @param sscId
     * @return
     */
    private static List<Map<String, Object>> getBoardBottomShowData(Long sscId) {
        // Produces three entries in order: completed counts per range, this month's per-user
        // distribution capped at 12 users, and this month's ranking.
        List<Map<String, Object>> retList = new ArrayList<>();
        getBoardTopShowData(sscId);
        //日 月 年 已完成任务数
        Map<String, Object> taskMap = getDifferentRangeCompleteTaskMap(sscId);
        //1. 本月用户任务分布
        Map<String, Object> progressMap = getAllTaskAmountWithDateRangeWithRank(FLAG_MONTH, 12, sscId);
        //2.排名
        Map<String, Object> rankMap = getMonthTaskRankMap(FLAG_MONTH, sscId);

        retList.add(taskMap);
        retList.add(progressMap);
        retList.add(rankMap);

        return retList;

    }

    /**
     * 待处理 |超期 | 待上传
     *
     * @param poolTypeList
     * @return
     * @param sscId
     */
    private static Map<String, Object> getTaskAmountWithFilters(List<String> poolTypeList, Long sscId) {
        // Every successful result holds avgValue 0, currentValue (the count) and a fixed maxValue.
        // On any query exception the error is logged and the map is returned empty.
        Map<String, Object> retMap = new HashMap<>();
        ORM orm = ORM.create();

        //组装过滤条件
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscId);
        QFilter poolTypeFilter = null;

        //PS:这里的过滤多个条件的时候，操作符为 and
        String algoKey = ExpenseBoardApiServiceUtil.class + ".getTaskAmountWithFilters() ";
        try {
            // The COMPLETE marker is checked first, so a list holding COMPLETE together with other
            // pools still counts only overdue processing tasks.
            if (poolTypeList.contains(TaskPoolTypeEnum.COMPLETE.getValue())) {
                // 统计超期的 汇总任务池
                poolTypeFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
                QFilter outDateFilter = new QFilter("expirestate", "=", Expirestate.Yes.getValue());

                QFilter[] filters = {poolTypeFilter, shareCenterFilter, outDateFilter};
                try (DataSet retDs = QueryServiceHelper.queryDataSet(algoKey + "_0", entityName, "id", filters, null)) {
                    int expireCount = retDs.count("id", true);
                    retMap.put("avgValue", 0);
                    retMap.put("currentValue", expireCount);
                    retMap.put("maxValue", 200);
                }

            } else {
                //统计待处理，待上传 任务池
                poolTypeFilter = new QFilter("pooltype", "in", poolTypeList);
                // The pool "in" filter and the center filter are combined with AND; the query key
                // is the prefix plus the list's toString.
                try (DataSet retDs = orm.queryDataSet(algoPrefixTaskAmountWithFilters + poolTypeList, entityName, "id", new QFilter[]{poolTypeFilter, shareCenterFilter})) {
                    long currentCount = retDs.count("id", false);
                    retMap.put("avgValue", 0);
                    retMap.put("currentValue", currentCount);
                    // A list that contains the upload-image pool reports maxValue 2000; any other
                    // non-overdue list reports 1500.
                    if (poolTypeList.contains(TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue())) {
                        retMap.put("maxValue", 2000);
                    } else {
                        retMap.put("maxValue", 1500);
                    }
                }
            }

        } catch (Exception e) {
            log.error("kd.ssc.task.util.ExpenseBoardApiServiceHelper.getTaskAmountWithFilters", e);
        }

        return retMap;

    }

    /**
     * 获取不同日期范围的任务数量 完成的数量
     *
     * @param dateFlag
     * @param sscId
     * @return
     */
    private static Map<String, Object> getTaskAmountWithDateRange(String dateFlag, Long sscId) {
        // Counts this center's history rows whose completetime lies inside the range for dateFlag
        // and returns {sum, text}, where text is the localized label for that range.
        Map<String, Object> retMap = new HashMap<>();
        Map<String, Date> dateMap = getDayRange(dateFlag);

        //组装过滤条件
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscId);

        Date startDate = dateMap.get("startDate");
        Date endDate = dateMap.get("endDate");
        // Both bounds are inclusive. With an unknown flag getDayRange returns an empty map, so
        // both dates here are null.
        QFilter completetimeFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[]{startDate, endDate});
        ORM orm = ORM.create();

        try {
            try (DataSet completetimeDataSet = orm.queryDataSet(algoPrefixTaskAmountWithDateRange + dateFlag, completentityName, "id", new QFilter[]{completetimeFilter, shareCenterFilter})) {
                int completetimeCount = completetimeDataSet.count("id", false);

                retMap.put("sum", completetimeCount);

                // An unknown flag leaves sum set but adds no text key.
                switch (dateFlag) {
                    case FLAG_DAY:
                        retMap.put("text", ResManager.loadKDString("本日完成任务数", "ExpenseBoardApiServiceUtil_3", "ssc-task-ext", new Object[0]));
                        break;
                    case FLAG_MONTH:
                        retMap.put("text", ResManager.loadKDString("本月完成任务数", "ExpenseBoardApiServiceUtil_4", "ssc-task-ext", new Object[0]));
                        break;
                    case FLAG_YEAR:
                        retMap.put("text", ResManager.loadKDString("本年完成任务数", "ExpenseBoardApiServiceUtil_5", "ssc-task-ext", new Object[0]));
                        break;
                    default:
                        break;

                }
            }
        } catch (Exception e) {
            log.error("kd.ssc.task.util.ExpenseBoardApiServiceHelper.getTaskAmountWithDateRange", e);
        }
        return retMap;
    }

    /**
     * 获取不同日期范围的任务数量 统计用户数量，并且排序，返回前几条数据
     *
     * @param dateFlag 日期 年|月|日
     * @param rows     展示条数
     * @param sscId
     * @return
     */
    private static Map<String, Object> getAllTaskAmountWithDateRangeWithRank(String dateFlag, int rows, Long sscId) {
        // Builds chart data for up to rows users: per user, tasks completed in the range,
        // processing tasks not yet overdue and overdue processing tasks. Users are ordered by
        // completed plus processing, highest first.
        Map<String, Object> retMap = new HashMap<>();


        // The month flag gives a range from the start of the current month up to the current
        // moment.
        Map<String, Date> dateMap = getDayRange(dateFlag);
        Date startDate = dateMap.get("startDate");
        Date endDate = dateMap.get("endDate");
        QFilter completetimeFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[]{startDate, endDate});
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscId);
        QFilter processingFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter outOfDateFilter = new QFilter("expirestate", "=", Expirestate.Yes.getValue());
        // The person id gets a different alias in each sub-query (personid, xpersonid, ypersonid,
        // zpersonid), so each join's on-clause can name both sides without a clash.
        String selectFields = "personid.id as personid, id";
        String completeSelectFields = "personid.id as xpersonid, id";
        String processingSelectFields = "personid.id as ypersonid, id";
        String expiredSelectFields = "personid.id as zpersonid, id";
        ORM orm = ORM.create();

        // The user list is everyone holding any task in this center (any pool, no date limit) plus
        // everyone who completed a task in the range. Each side is grouped to one row per person,
        // but a person can sit on both sides; the personIdSet check below absorbs that repeat.
        try {
            //获取任务表中的所有处理人
            try (DataSet taskDataSet = QueryServiceHelper.queryDataSet(algoPrefixAllTaskAmountWithDateRangeWithRank + ".alltasks", entityName, selectFields, new QFilter[]{shareCenterFilter}, null)
                    .select(new String[]{"personid"})
                    .groupBy(new String[]{"personid"})
                    .finish();
            //获取完成时间在范围内的历史任务处理人
            DataSet taskhistoryDataSet = QueryServiceHelper.queryDataSet(algoPrefixAllTaskAmountWithDateRangeWithRank + ".alltaskhistory", completentityName, selectFields, new QFilter[]{completetimeFilter, shareCenterFilter}, null)
                    .select(new String[]{"personid"})
                    .groupBy(new String[]{"personid"})
                    .finish()) {
                //合并两份用户名单
                try (DataSet allDataSet = taskDataSet.union(taskhistoryDataSet)) {
                    //获取有已完成单据的用户名单
                    try (DataSet completetimeDataSet = orm.queryDataSet(algoPrefixAllTaskAmountWithDateRangeWithRank + dateFlag, completentityName, completeSelectFields, new QFilter[]{completetimeFilter, shareCenterFilter})
                            .select(new String[]{"xpersonid", "id"})
                            .groupBy(new String[]{"xpersonid"})
                            .count("completetaskcount")
                            .finish()
                            .select(new String[]{"xpersonid", "completetaskcount"});
                            //通过全部名单关联已完成名单来建立用户-完成数
                            DataSet partDs = allDataSet.join(completetimeDataSet, JoinType.LEFT)
                                    .on("personid", "xpersonid")
                                    .select(new String[]{"personid", "(case when completetaskcount is null then 0 else completetaskcount end) as completetaskcount"})
                                    .finish();
                            //获取有未处理的单据的用户名单
                            DataSet processingDataSet = QueryServiceHelper.queryDataSet(algoPrefixAllTaskAmountWithDateRangeWithRank + ".processing", entityName, processingSelectFields, new QFilter[]{processingFilter, shareCenterFilter}, null)
                                    .select(new String[]{"ypersonid", "id"})
                                    .groupBy(new String[]{"ypersonid"})
                                    .count("processingtaskcount")
                                    .finish()
                                    .select(new String[]{"ypersonid", "processingtaskcount"});
                            //通过全部名单关联未处理名单来建立用户-处理中数
                            DataSet partDs2 = partDs.join(processingDataSet, JoinType.LEFT)
                                    .on("personid", "ypersonid")
                                    .select(new String[]{"personid", "completetaskcount", "(case when processingtaskcount is null then 0 else processingtaskcount end) as processingtaskcount"})
                                    .finish();
                            //获取有未处理且已超期的单据的用户名单
                            DataSet expiredDataSet = QueryServiceHelper.queryDataSet(algoPrefixAllTaskAmountWithDateRangeWithRank + ".expired", entityName, expiredSelectFields, new QFilter[]{processingFilter, shareCenterFilter, outOfDateFilter}, null)
                                    .select(new String[]{"zpersonid", "id"})
                                    .groupBy(new String[]{"zpersonid"})
                                    .count("expiredtaskcount")
                                    .finish()
                                    .select(new String[]{"zpersonid", "expiredtaskcount"});
                            //通过全部名单关联已超期名单来建立用户-过期数
                            DataSet partDs3 = partDs2.join(expiredDataSet, JoinType.LEFT)
                                    .on("personid", "zpersonid")
                                    .select(new String[]{"personid", "completetaskcount", "processingtaskcount", "(case when expiredtaskcount is null then 0 else expiredtaskcount end) as expiredtaskcount"})
                                    .finish()) {
                            //建立用户-在期数
                            try (DataSet retDs = partDs3.select(new String[]{
                                         "personid",
                                         "completetaskcount",
                                         "processingtaskcount",
                                         "expiredtaskcount",
                                         "(processingtaskcount - expiredtaskcount) as unexpiredtaskcount",
                                         "(completetaskcount + processingtaskcount) as alltaskcount"
                                 })
                                         .orderBy(new String[]{"alltaskcount desc"})) {
                                // The four lists are filled together, one element per kept user,
                                // so index k of every series belongs to the k-th name on the x
                                // axis.
                                List<String> xAxisDataList = new ArrayList<>();
                                List<Integer> achievedList = new ArrayList<>();
                                List<Integer> processingList = new ArrayList<>();
                                List<Integer> expiredList = new ArrayList<>();

                                int rowCount = 0;
                                Set<Long> personIdSet = new HashSet<>();
                                for (Row row : retDs) {
                                    Long personid = row.getLong("personid");
                                    // 跳过空用户与重复用户，最多取 rows 条
                                    if (personid == null || personid == 0 || rowCount >= rows || !personIdSet.add(personid)) {
                                        continue;
                                    }

                                    // One user lookup is made per kept row, and an id with no user
                                    // record gives a null label.
                                    String name = getUserName(personid);
                                    Integer completetaskcount = row.getInteger("completetaskcount");
                                    Integer unexpiredtaskcount = row.getInteger("unexpiredtaskcount");
                                    Integer expiredtaskcount = row.getInteger("expiredtaskcount");


                                    xAxisDataList.add(name);

                                    achievedList.add(completetaskcount);
                                    // The processing series carries only the not-yet-overdue
                                    // count. For example, completed 5, processing 3 and overdue 1
                                    // appends 5 here to achieved, 2 to processing and 1 to
                                    // expired, and sorts that user by an alltaskcount of 8.
                                    processingList.add(unexpiredtaskcount);
                                    expiredList.add(expiredtaskcount);

                                    rowCount++;
                                }

                                Map<String, Object> xAxisDataMap = new HashMap<>();
                                Map<String, Object> achievedMap = new HashMap<>();
                                Map<String, Object> processingMap = new HashMap<>();
                                Map<String, Object> expiredMap = new HashMap<>();
                                Map<String, Object> dataMap = new HashMap<>();
                                List<Map<String, Object>> dataList = new ArrayList<>();
                                List<Map<String, Object>> progressList = new ArrayList<>();

                                // The output shape is progress = [{xAxisData: names}, {data:
                                // [{achieved}, {processing}, {expired}]}].
                                xAxisDataMap.put("xAxisData", xAxisDataList);

                                achievedMap.put("achieved", achievedList);
                                processingMap.put("processing", processingList);
                                expiredMap.put("expired", expiredList);

                                dataList.add(achievedMap);
                                dataList.add(processingMap);
                                dataList.add(expiredMap);

                                dataMap.put("data", dataList);

                                progressList.add(xAxisDataMap);
                                progressList.add(dataMap);

                                retMap.put("progress", progressList);
                            }
                        }
                    }
                }
        } catch (Exception e) {
            // After a failure here retMap has no progress key, so the bottom block then holds an
            // empty map in its second slot.
            log.error("kd.ssc.task.util.ExpenseBoardApiServiceHelper.getAllTaskAmountWithDateRangeWithRank", e);

        }
        return retMap;

    }

    /**
     * 不同维度的已完成任务数据
     *
     * @param sscId
     * @return
     */
    private static Map<String, Object> getDifferentRangeCompleteTaskMap(Long sscId) {
        // Returns {task: [day, month, year]}, each element from a separate
        // getTaskAmountWithDateRange query, in that order.
        Map<String, Object> retMap = new HashMap<>();
        List<Map<String, Object>> listMap = new ArrayList<>();
        Map<String, Object> dayMap = getTaskAmountWithDateRange(FLAG_DAY, sscId);
        Map<String, Object> monthMap = getTaskAmountWithDateRange(FLAG_MONTH, sscId);
        Map<String, Object> yearMap = getTaskAmountWithDateRange(FLAG_YEAR, sscId);
        listMap.add(dayMap);
        listMap.add(monthMap);
        listMap.add(yearMap);
        retMap.put("task", listMap);
        return retMap;
    }

    /**
     * 获取本月用户处理数量排名
     *
     * @param dateFlag
     * @param sscId
     * @return
     */
    private static Map<String, Object> getMonthTaskRankMap(String dateFlag, Long sscId) {
        // Ranks users by completed work in the period from dateFlag, using history rows in this
        // center. Each rank row holds a name, a weighted task count, an average wait per task and
        // a rank image. It also returns the averages across users and the current account context.
        Map<String, Object> retMap = new HashMap<>();
        Map<String, Date> dateMap = getDayRange(dateFlag);
        Date startDate = dateMap.get("startDate");
        Date endDate = dateMap.get("endDate");
        List<QFilter> qfList = new ArrayList<>();
        //组装过滤条件
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscId);
        QFilter completetimeFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[]{startDate, endDate});
        // Only history rows in the COMPLETE pool with autoprocess "0" count, so automatically
        // processed tasks do not enter the ranking.
        QFilter pooltypeFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
        QFilter pooltypeUnauto = new QFilter("autoprocess", "=", "0");
        qfList.add(shareCenterFilter);
        qfList.add(completetimeFilter);
        qfList.add(pooltypeFilter);
        qfList.add(pooltypeUnauto);

        log.info("费用看板：" + qfList);

        String selectFields = "personid.id as personid, pooltype, coefficient, costwaittime";
        List<Map<String, Object>> retList = new ArrayList<>();
        List<Map<String, Object>> avgRetList = new ArrayList<>();
        Map<String, Object> avgMap = new HashMap<>();
        int i = 0;
        // Running totals over all ranked users, used after the loop for avgrank.
        Long totalTaskCount = 0l;
        Long avgTaskCount = 0l;
        BigDecimal totalCostwaittime = new BigDecimal(0);
        BigDecimal avgTaskEfficiency = new BigDecimal(0);


        // This query has no catch, so a failure propagates to the caller instead of being logged
        // into a partial map as in the other helpers.
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoPrefixMonthTaskRankMap, completentityName, selectFields, qfList.toArray(new QFilter[qfList.size()]), null)) {
            // A coefficient of 0 is counted as 1, and a null or 0 wait time is counted as 0.01.
            // For example, rows with coefficients 1, 0, 2 and wait times 10, null, 5 give count 3,
            // taskamount 4 and costwaittime 15.01.
            try (DataSet sumds = ds.select(new String[]{"personid", "(case when coefficient = 0 then 1 else coefficient end) as coefficient", "pooltype",
                    "(case when costwaittime is null or costwaittime = 0 then 0.01 else costwaittime end) as costwaittime"})
                    .groupBy(new String[]{"personid"})
                    .count()
                    .sum("coefficient", "taskamount")
                    .sum("costwaittime")
                    .finish()) {

                // taskefficiency is the wait time per weighted task, so 15.01 / 4 = 3.7525. Rows
                // sort by raw row count descending, and among equal counts by lower taskefficiency
                // first.
                try (DataSet resultds = sumds.select(new String[]{"personid", "count", "taskamount", "costwaittime",
                        "cast(case when taskamount=0 then 0.0 else costwaittime/taskamount end as decimal) as taskefficiency"})
                        .orderBy(new String[]{"count desc", "taskefficiency asc"})) {
                    for (Row row : resultds) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        i++;
                        Long personid = row.getLong("personid");
                        String name = getUserName(personid);
                        // num shows the coefficient-weighted taskamount (4 in the example) while
                        // the sort uses the raw count (3), so a lower num can rank above a higher
                        // one.
                        Integer taskcount = row.getInteger("taskamount");
                        String taskefficiency = String.valueOf(row.get("taskefficiency"));
                        // Both decimals go through their string form and are rounded half-up to 2
                        // places; 3.7525 becomes 3.75.
                        BigDecimal bgtaskefficiency = new BigDecimal(taskefficiency).setScale(2, BigDecimal.ROUND_HALF_UP);
                        String costwaittime = String.valueOf(row.get("costwaittime"));
                        BigDecimal bgcostwaittime = new BigDecimal(costwaittime).setScale(2, BigDecimal.ROUND_HALF_UP);

                        map.put("name", name);
                        map.put("num", taskcount);
                        map.put("speed", bgtaskefficiency);

                        // i is the 1-based rank of this row in the sorted output, which picks its
                        // background image.
                        switch (i) {
                            case 1:
                                map.put("bg", IMAGE_PATH_RANK_FIRST);
                                break;
                            case 2:
                                map.put("bg", IMAGE_PATH_RANK_SECOND);
                                break;
                            case 3:
                                map.put("bg", IMAGE_PATH_RANK_THIRD);
                                break;
                            default:
                                map.put("bg", IMAGE_PATH_RANK_DEFAULT);
                                break;
                        }
                        // The totals add the already rounded wait time, so avgtaskefficiency is
                        // computed from 2-place values.
                        totalTaskCount = totalTaskCount + taskcount;
                        totalCostwaittime = totalCostwaittime.add(bgcostwaittime);
                        retList.add(map);
                    }
                }
            }
        }
        // This is integer division over the number of ranked users. Totals of 4 and 3 over 2 users
        // give 7 / 2 = 3, and zero users give 0.
        avgTaskCount = i > 0 ? totalTaskCount / i : 0;

        // The guard avoids dividing by zero when nobody is ranked, leaving 0. For example, 15.01 +
        // 6.00 over 7 tasks gives 21.01 / 7, which rounds to 3.00.
        if (totalTaskCount > 0) {
            avgTaskEfficiency = totalCostwaittime.divide(new BigDecimal(totalTaskCount), 2, BigDecimal.ROUND_HALF_UP);
        }

        avgMap.put("avgtaskcount", avgTaskCount);
        avgMap.put("avgtaskefficiency", avgTaskEfficiency);
        avgRetList.add(avgMap);
        retMap.put("rank", retList);
        retMap.put("avgrank", avgRetList);
        // account carries the current request's user id (as a String) and the center id alongside
        // the ranking.
        retMap.put("account", Arrays.asList(RequestContext.get().getUserId(), sscId));
        return retMap;
    }


    /**
     * For day, both bounds come from DateUtil.getCurDateForm on today, with true for the start and
     * false for the end. For month and year, the start is getCurDateForm(first day of month or
     * year, true) and the end is the current moment. An unknown flag returns an empty map, and a
     * ParseException from DateUtil is rethrown as a system-error KDException.
     */
    private static Map<String, Date> getDayRange(String dateFlag) {
        Map<String, Date> dateMap = new HashMap<>();
        try {
            Date nowDate = new Date();
            switch (dateFlag) {

                case FLAG_DAY:
                    dateMap.put("startDate", DateUtil.getCurDateForm(nowDate, true));
                    dateMap.put("endDate", DateUtil.getCurDateForm(nowDate, false));
                    break;
                case FLAG_MONTH:
                    Date firstDayOfMonth = DateUtil.getFirstDayOfMonth(nowDate);
                    dateMap.put("startDate", DateUtil.getCurDateForm(firstDayOfMonth, true));
                    dateMap.put("endDate", nowDate);
                    break;
                case FLAG_YEAR:
                    Date firstDayOfYear = DateUtil.getFirstDayOfYear(nowDate);
                    dateMap.put("startDate", DateUtil.getCurDateForm(firstDayOfYear, true));
                    dateMap.put("endDate", nowDate);
                    break;
                default:
                    break;
            }
            return dateMap;
        } catch (ParseException e) {
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
    }


    /**
     * Loads one bos_user by id and returns its name. A null id or a missing user returns null,
     * which the callers place into their label lists unchanged.
     */
    private static String getUserName(Long personId) {
        if (personId == null) {
            return null;
        }
        ORM orm = ORM.create();
        DynamicObject user = orm.getById(TABLE_BOS_USER, personId);
        if (user == null) {
            return null;
        }
        return user.getString("name");
    }


}
