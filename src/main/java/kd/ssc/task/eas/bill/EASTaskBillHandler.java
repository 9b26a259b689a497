/*
 * Base handler for shared-service task bills that reads serialized bill data and calls EAS web
 * services. getCompany turns bill JSON into a DynamicObject of the given metadata type and lets
 * the subclass's process collect organisation ids; getCompanyTax then looks those ids up in
 * bos_org. getOpinionField works the same way through getOpinion. getPreparedAmt and
 * importLoanbill each log in to EAS, take the session id and pass it to a WSIntegrateBillFacade
 * operation. importLoanbill upserts task_loan records by entryid and marks the applier's loans
 * that EAS no longer returns as expired.
 */
package kd.ssc.task.eas.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.ssc.task.bill.AbsTaskBillHandler;
import kd.ssc.task.eas.Axis2RpcCallInterface;
import kd.ssc.task.eas.EASConfig;
import kd.ssc.task.eas.EasUrlSecurityUtil;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;

/**
 * Subclasses must implement process and getOpinion, which decide what is read from a deserialized
 * bill.
 */
@KSObject
public abstract class EASTaskBillHandler extends AbsTaskBillHandler {

    private static final Log logger = LogFactory.getLog(EASTaskBillHandler.class);

    /**
     * 获取财务的结算事业部和税号
     */
    public Map<String, String> getCompanyTax(String metadatatType, String bizdata) {
        // 获取单据的成本公司 bos_org
        Set<Long> costcompany = getCompany(metadatatType, bizdata);
        // Keyed by firm name rather than org id, so two orgs with the same ffirmname leave only
        // the tax number of the row read last.
        Map<String, String> costCompanyMap = new HashMap<>();
        ORM orm = ORM.create();

        // With no ids the query is skipped and an empty map is returned.
        if (!costcompany.isEmpty()) {
            QFilter nameFilter = new QFilter("id", "in", costcompany);
            // Try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet dataSet = orm.queryDataSet("ssc.TaskApprevalPlugin.costcompany", "bos_org", "id,name,ffirmname,ftaxregnum", new QFilter[]{nameFilter});) {
                Iterator<Row> it = dataSet.iterator();
                while (it.hasNext()) {
                    Row row = it.next();
                    costCompanyMap.put(row.getString("ffirmname"), row.getString("ftaxregnum"));
                }
            }
        }

        return costCompanyMap;
    }

    /**
     * 反序列化单据数据并收集其中的公司ID
     */
    public Set<Long> getCompany(String metadatatType, String bizdata) {

        // Returned empty, and getCompanyTax then does no query, when either input is null or
        // blank.
        Set<Long> costcompany = new HashSet<>();
        if (!canSerialization(metadatatType, bizdata)) {
            return costcompany;
        }
        ORM orm = ORM.create();
        // The binder is built from the entity type registered for metadatatType, so the JSON is
        // read against that type's properties; the cast requires a DynamicObjectType.
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder((DynamicObjectType) orm.getDataEntityType(metadatatType));
        // Lets JSON property names match entity properties regardless of letter case.
        binder.setIgnoreCase(true);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        DynamicObject dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);

        if (dataEntity != null) {
            // process adds ids to the set in place; the same set instance is returned.
            process(dataEntity, costcompany);
        }
        return costcompany;
    }

    public abstract void process(DynamicObject dataEntity, Set<Long> costcompany);

    /**
     * True only when both strings are non-null and non-empty after trimming, e.g. "  " gives
     * false.
     */
    private boolean canSerialization(String metadatatType, String bizdata) {
        if (metadatatType != null && metadatatType.trim().length() != 0 && bizdata != null && bizdata.trim().length() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Unlike getCompany, the inputs are not checked with canSerialization before deserializing.
     */
    public HashMap<String, Object> getOpinionField(String metadatatType, String bizdata) {

        HashMap<String, Object> opinionMap = new HashMap<>();
        ORM orm = ORM.create();
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder((DynamicObjectType) orm.getDataEntityType(metadatatType));
        binder.setIgnoreCase(true);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        DynamicObject dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);

        if (dataEntity != null) {
            // getOpinion fills opinionMap in place; the map stays empty when deserialization
            // yields null.
            getOpinion(dataEntity, opinionMap);
        }

        return opinionMap;
    }

    public abstract void getOpinion(DynamicObject dataEntity, HashMap<String, Object> opinionMap);

    /**
     * 获取EAS的备用金
     *
     * @param billID 传给EAS接口的单据参数
     * @return 备用金金额
     */
    @KSMethod
    public BigDecimal getPreparedAmt(String billID) {
        // Login must happen first because the session id it returns is passed to the remote call
        // below.
        EASConfig eas = EASConfig.getConfig();
        long strattime = System.currentTimeMillis();
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        // A null context means login failed, so the call is abandoned with a localized error.
        if (svcCtx == null) {
            throw new KDException(ResManager.loadKDString("登录EAS系统失败。", "EASTaskBillHandler_0", "ssc-task-ext", new Object[0]));
        }
        long endtime_1 = System.currentTimeMillis();
        logger.info("登录EAS耗时（getPreparedAmt）：" + (endtime_1 - strattime) + "ms");
        String sessionId = svcCtx.getSessionId();
        // Fails on a null or empty session id; the remote call needs a valid one.
        if (sessionId == null || !StringUtils.isNotEmpty(sessionId)) {
            logger.info("登录EAS获取sessionId失败");
            throw new KDException(ResManager.loadKDString("登录EAS系统失败。", "EASTaskBillHandler_0", "ssc-task-ext", new Object[0]));

        }
        try {
            // The WSDL location and the namespace URI are both built from the configured EAS host,
            // port and the same facade path.
            String url = EasUrlSecurityUtil.buildWsdlUrl(eas.getIP(), eas.getPort(), "/ormrpc/services/WSIntegrateBillFacade");
            String namespaceURI = EasUrlSecurityUtil.buildUrl(eas.getIP(), eas.getPort(), "/ormrpc/services/WSIntegrateBillFacade");
            String localPart = "getAcctAmount";
            Class<String> clazz = String.class;
            // getAcctAmount takes a single argument, the bill id.
            Object[] params = {billID};
            String result = Axis2RpcCallInterface.invoke(url, params, namespaceURI, localPart, clazz, sessionId);
            long endtime_2 = System.currentTimeMillis();
            logger.info("获取EAS备用金（getPreparedAmt）耗时：" + (endtime_2 - endtime_1) + "ms");

            // An empty reply counts as zero; otherwise the reply must be a JSON object whose
            // amount value is a decimal string, e.g. {"amount":"1500.50"} gives 1500.50. A missing
            // amount makes the BigDecimal constructor throw, which the catch below converts.
            if (StringUtils.isEmpty(result)) {
                result = "0.00";
            } else {
                Map<String, String> relMap = SerializationUtils.fromJsonString(result, Map.class);
                result = relMap.get("amount");
            }
            return new BigDecimal(result);
        } catch (Exception e) {
            logger.error("获取备用金发生异常", e);
            throw new KDException(e, new ErrorCode("fi.ssc.GetPreparedAmtException", String.format(ResManager.loadKDString("获取EAS备用金出错：%s。", "EASTaskBillHandler_7", "ssc-task-ext", new Object[0]), e.getMessage())), new Object[0]);
        }
    }

    /**
     * 从EAS查询申请人的借款单并同步到本地，未返回的借款单标记为过期
     */
    @KSMethod
    public void importLoanbill(long applierID, String billType, String sourceBillType) {
        EASConfig eas = EASConfig.getConfig();
        long strattime = System.currentTimeMillis();
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        if (svcCtx == null) {
            throw new KDException(ResManager.loadKDString("登录EAS系统失败。", "EASTaskBillHandler_0", "ssc-task-ext", new Object[0]));
        }
        long endtime_1 = System.currentTimeMillis();
        logger.info("登录EAS耗时（importLoanbill）：" + (endtime_1 - strattime) + "ms");
        String sessionId = svcCtx.getSessionId();
        if (sessionId == null || !StringUtils.isNotEmpty(sessionId)) {
            throw new KDException(ResManager.loadKDString("登录EAS系统失败。", "EASTaskBillHandler_0", "ssc-task-ext", new Object[0]));
        }

        // 获取申请人对应的外部系统用户
        Map<String, String> easUserMap = SysIntegrationServiceHelper.getExternalData(1L, "bos_user", Long.toString(applierID), null, null);
        // A null mapping stops the import before any remote call.
        if (easUserMap == null) {
            throw new KDException(ResManager.loadKDString("单据申请人没有与外部系统用户映射关系，请在“基础服务”中配置。", "EASTaskBillHandler_1", "ssc-task-ext", new Object[0]));
        }

        try {
            String url = EasUrlSecurityUtil.buildWsdlUrl(eas.getIP(), eas.getPort(), "/ormrpc/services/WSIntegrateBillFacade");
            String namespaceURI = EasUrlSecurityUtil.buildUrl(eas.getIP(), eas.getPort(), "/ormrpc/services/WSIntegrateBillFacade");
            String localPart = "getLoanData";
            Class<String> clazz = String.class;
            // The request is one JSON string such as {"applier":"<ext
            // id>","billType":"...","sourceBillType":"..."}.
            Map<String, String> param = new HashMap<>();
            param.put("applier", easUserMap.get("id"));
            param.put("billType", billType);
            param.put("sourceBillType", sourceBillType);
            Object[] params = {SerializationUtils.toJsonString(param)};
            String result = Axis2RpcCallInterface.invoke(url, params, namespaceURI, localPart, clazz, sessionId);
            long endtime_2 = System.currentTimeMillis();
            logger.info("查询EAS借款信息耗时（importLoanbill）：" + (endtime_2 - endtime_1) + "ms");
            // Tabs are replaced before JSON parsing, while the raw result is used for the empty
            // check and the error-sentinel comparison.
            String resultNOTab = result == null ? null : result.replaceAll("\\t", " ");
            logger.info("list对象-->json-->" + "result" + result);
            if (!StringUtils.isEmpty(result)) {
                // This exact reply means EAS has no user for the mapped id.
                if ("applierUserid not found Error".equals(result)) {
                    throw new KDException(String.format(ResManager.loadKDString("EAS系统中未查找到用户ID“%s”对应的数据。", "EASTaskBillHandler_2", "ssc-task-ext", new Object[0]), easUserMap.get("id")));
                }
                // The reply is expected to be a JSON array of loan objects, each carrying an
                // entryid.
                List<Map<String, Object>> relList = SerializationUtils.fromJsonString(resultNOTab, List.class);
                logger.info("json-->list对象-->" + "reList" + relList);
                ORM orm = ORM.create();

                List<String> entryids = new ArrayList<>(10);
                List<DynamicObject> loanArrayList = new ArrayList<>();
                List<DynamicObject> loanArrayListNew = new ArrayList<>();
                // Each returned loan is matched to a local task_loan by entryid: a match is
                // updated, otherwise a new record with sourcetype "1" is created.
                for (Map<String, Object> map : relList) {
                    String entryid = (String) map.get("entryid");
                    entryids.add(entryid);
                    QFilter filter = new QFilter("entryid", "=", entryid);
                    DynamicObject[] loans = BusinessDataServiceHelper.load("task_loan",
                            "id,applier.id,sourcetype,rateconvertmode,rateprecision,rate,number,entryid,currency.id,cause,easid,amountbalance,expensetype,billtype",
                            new QFilter[]{filter});
                    DynamicObject loan;
                    // When several local loans share an entryid, only the first loaded one is
                    // updated.
                    if (loans != null && loans.length > 0) {// 修改
                        loan = loans[0];
                        loanArrayList.add(loan);
                    } else {// 新增
                        loan = orm.newDynamicObject("task_loan");
                        loan.set("sourcetype", "1");
                        loanArrayListNew.add(loan);
                    }
                    // Every loan, new or existing, gets the EAS values and then the applier
                    // reference set to applierID.
                    fillLoanProperty(loan, map);
                    DynamicObject applier = orm.newDynamicObject("bos_user");
                    applier.set("id", applierID);
                    loan.set("applier", applier);
                }
                // Updates and inserts are saved as two batches, each typed from its first element;
                // when EAS returns an empty list nothing is saved or expired.
                if (relList.size() > 0) {
                    if (loanArrayList.size() > 0) {
                        BusinessDataWriter.save(loanArrayList.get(0).getDataEntityType(), loanArrayList.toArray());
                    }
                    if (loanArrayListNew.size() > 0) {
                        BusinessDataWriter.save(loanArrayListNew.get(0).getDataEntityType(), loanArrayListNew.toArray());
                    }

                    // The bill-type label used for expiry is chosen from sourceBillType:
                    // evectionLoan selects the business-trip loan label, dailyLoan and any other
                    // value select the plain loan label.
                    String billtype = ResManager.loadKDString("借款单", "EASTaskBillHandler_4", "ssc-task-ext", new Object[0]);
                    if ("dailyLoan".equals(sourceBillType)) {
                        billtype = ResManager.loadKDString("借款单", "EASTaskBillHandler_4", "ssc-task-ext", new Object[0]);
                    } else if ("evectionLoan".equals(sourceBillType)) {
                        billtype = ResManager.loadKDString("出差借款单", "EASTaskBillHandler_5", "ssc-task-ext", new Object[0]);
                    }
                    // sourcetype（1 新增，2过期）
                    DynamicObject[] loans = BusinessDataServiceHelper.load("task_loan", "id,sourcetype",
                            new QFilter[]{new QFilter("entryid", "not in", entryids), new QFilter("applier.id", "=", applierID), new QFilter("billtype", "=", billtype)});
                    // Loans of this applier and label whose entryid was not in this reply get
                    // sourcetype 2, meaning expired, and are saved together.
                    if (loans != null && loans.length > 0) {
                        for (DynamicObject loan : loans) {
                            loan.set("sourcetype", 2);
                        }
                        //过期
                        BusinessDataWriter.save(loans[0].getDataEntityType(), loans);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including the unknown-user KDException above, is logged and rewrapped
            // with code fi.ssc.ImportLoanBillException.
            logger.error("调用EAS查询借款单接口服务出错", e);
            throw new KDException(e, new ErrorCode("fi.ssc.ImportLoanBillException", String.format(ResManager.loadKDString("调用EAS查询借款单接口服务出错：%s。", "EASTaskBillHandler_6", "ssc-task-ext", new Object[0]), e.getMessage())), new Object[0]);
        }
    }

    /**
     * Copies EAS fields onto a task_loan with renamed keys: convertmode to rateconvertmode,
     * precision to rateprecision, exchangerate to rate and id to easid; values are stored as
     * received.
     */
    public static void fillLoanProperty(DynamicObject ep, Map<String, Object> orginValue) {
        ep.set("rateconvertmode", orginValue.get("convertmode"));
        ep.set("rateprecision", orginValue.get("precision"));
        ep.set("rate", orginValue.get("exchangerate"));
        ep.set("number", orginValue.get("number"));
        ep.set("entryid", orginValue.get("entryid"));
        // 币种
        String easCurrencyID = (String) orginValue.get("currency");
        // Translates the EAS currency id into the local bd_currency id through the integration
        // mapping.
        Map<String, String> innerCurrencyMap = SysIntegrationServiceHelper.getInternalData(1L, "bd_currency", easCurrencyID, null, null);
        DynamicObject currency = null;
        if (innerCurrencyMap != null && innerCurrencyMap.size() > 0) {
            currency = BusinessDataServiceHelper.loadSingle(innerCurrencyMap.get("id"), "bd_currency", "id,number,name,amtprecision");
        }
        // With no currency mapping the field is set to null, which clears any currency an existing
        // loan had.
        ep.set("currency", currency);
        ep.set("cause", orginValue.get("cause"));
        ep.set("easid", orginValue.get("id"));
        ep.set("amountbalance", orginValue.get("amountbalance"));
        ep.set("expensetype", orginValue.get("expensetype"));
        ep.set("billtype", orginValue.get("billtype"));
    }
}
