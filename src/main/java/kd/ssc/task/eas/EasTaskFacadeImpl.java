/*
 * Connects shared-service tasks to an external EAS workflow. It builds embedded bill-view and
 * flowchart URLs from locally stored task data, and forwards approval decisions, opinion queries,
 * attachment fetches and performer changes as web-service calls. Each remote method repeats one
 * sequence: read EASConfig, log in for a WSContext, require a non-empty session id, build the
 * endpoint and namespace from host and port, then invoke one named operation through
 * Axis2RpcCallInterface. approve and embedApprove share getJobParamJson to encode the decision.
 * getEmbedViewUrl chains a quality-task lookup, getExtParamByTKID and buildEmbedUrl. workDone,
 * flowBack, discard and pause contact nothing and return false.
 */
package kd.ssc.task.eas;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.ierp.TaskFacadeImpl;
import kd.ssc.task.util.AttachmentUtils;

/**
 * 和EAS对接，流程任务审批。
 */
public class EasTaskFacadeImpl extends TaskFacadeImpl  implements TaskFacade {

    private static final Log log = LogFactory.getLog(EasTaskFacadeImpl.class);

    /**
     * Returns an empty string when taskID is empty or no extension-parameter row is found.
     * Otherwise it returns the encoded bill URL. For example, task 100 has a qualitysamplelibrary
     * id of 7 and sourcetaskid 55, so the parameters of task 55 are read from the history table,
     * whatever isHis was passed in.
     */
    @Override
	public String getEmbedViewUrl(String billID, String taskID, boolean isHis){
        if(StringUtils.isEmpty(taskID)) {
        	return "";
        }
        // 质检任务替换taskId为源任务单的taskID，并按历史任务查询
        String auditTaskId = taskID;
        // The existence check guards loadSingle. When the id is not in task_task, the original id
        // and isHis flag are kept unchanged.
        if(QueryServiceHelper.exists("task_task", taskID)) {
            DynamicObject disTask = BusinessDataServiceHelper.loadSingle(taskID, "task_task");
            boolean isQuality = disTask.getLong("qualitysamplelibrary.id") > 0;
            if(isQuality) {
                auditTaskId = disTask.getString("sourcetaskid");
                isHis = true;
            }
        }
    	// The id reaching this call must be numeric, because getExtParamByTKID parses it with
    	// Long.valueOf.
    	DynamicObject extParam = getExtParamByTKID(auditTaskId, isHis);
        if(extParam == null) {
        	return "";
        }
        
        String extUrl = buildEmbedUrl(billID, extParam);
    	return extUrl;
    }
    
    /**
     * 根据扩展参数拼装单据查看路径
     * @param billID
     * @param extParam
     * @return
     */
    private String buildEmbedUrl(String billID, DynamicObject extParam) {
    	// The extparam_tag text holds a JSON object whose "url" entry is the prefix the bill id is
    	// appended to.
    	String extParamStr = extParam.getString("extparam_tag");
    	// 构造出扩展参数对象
    	Map<String, Object> extParamMap = SerializationUtils.fromJsonString(
                extParamStr,
                LinkedHashMap.class);
    	
    	Object url = extParamMap.get("url");
        // The parts are joined by plain concatenation. A prefix P with billID 123 gives
        // P123&debug=true, so the stored prefix must end exactly where the id belongs.
        String redirectUrl = url + billID + "&debug=true";
    	
        // The whole redirect is encoded so it can travel as one query value inside the login URL
        // built next.
        redirectUrl = URLEncoder.encode(redirectUrl);
        
        String extUrl = ViewFlowchartUtil.casEasUrl(null, redirectUrl);
        return extUrl;
    }
    
    /**
     * 根据任务ID，选择查询当前任务还是历史任务的扩展参数
     * @param taskID	任务ID
     * @param isHis		是否为历史任务
     * @return
     */
    private DynamicObject getExtParamByTKID(String taskID, boolean isHis) {
    	// Running tasks keep parameters in task_ext_param and historical ones in
    	// taskhis_ext_param. Both are matched on taskid, and only extparam_tag and isstoredindb
    	// are loaded.
    	String extParamEntityName = "task_ext_param";
    	if(isHis) {
    		extParamEntityName = "taskhis_ext_param";
    	}
    	
    	QFilter extParamFilter = new QFilter("taskid", "=", Long.valueOf(taskID));
    	DynamicObject[] extParamArrays = BusinessDataServiceHelper.load(extParamEntityName, "extparam_tag,isstoredindb", new QFilter[] { extParamFilter });
    	
    	// With no row the result is null, which getEmbedViewUrl turns into an empty URL. With
    	// several rows, only the first returned is used.
    	if(extParamArrays.length < 1) {
    		return null;
    	}
    	
    	DynamicObject extParam = extParamArrays[0];
    	
    	return extParam;
    }

    @Override
    protected String getErpNumber() {
        return "eas";
    }

    /**
     * 执行审批操作
     * @param jobID 对应单据ID
     * @param handlerID  审批人
     * @param isPass  是否同意
     * @param messages  审批意见
     */
    @Override
    public boolean approve(long jobID, String handlerID
            , boolean isPass, String messages
            , DynamicObject bizData, int decision, String decisionValue, boolean isTaskAdministor, IFormView subView) throws Exception {
        // 如果是管理流程，使用指定usrid来执行审批操作
        if(isTaskAdministor) {
            // For administrator-handled tasks the decision is sent under this fixed handler id
            // instead of the caller's.
            handlerID = "3qCfndVyQ7ylvLQ3zTWgmxO33n8=";
        }
        // jobParamJson 的参数
        DynamicObject task = BusinessDataServiceHelper.loadSingle(jobID, "task_task");
        String jobJson = getJobParamJson(task, handlerID, messages, isPass, decision);
        EASConfig eas = EASConfig.getConfig();
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        // A null context and a null or empty session id both end in the same login-failure
        // exception. So this method either returns true or throws, and never returns false.
        if (svcCtx == null) {
            log.error("登录 eas失败");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception", ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_0", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
        }
        String sessionId = svcCtx.getSessionId();
        if (sessionId != null && StringUtils.isNotEmpty(sessionId)) {
            // The bill data is serialized by the inherited getBillReturnJson, keyed by the task's
            // billid and the pass flag.
            String bizDataJson = getBillReturnJson(bizData, task.getString("billid"), isPass);
            // Both addresses point at the same service. The WSDL form is the call endpoint and the
            // plain form is the namespace of the dealTaskResult operation.
            String url = EasUrlSecurityUtil.buildWsdlUrl(eas.getIP(), eas.getPort(),  "/ormrpc/services/WSIntegrateBillFacade");
            String namespaceURI = EasUrlSecurityUtil.buildUrl(eas.getIP(), eas.getPort(), "/ormrpc/services/WSIntegrateBillFacade");
            String localPart = "dealTaskResult";
            Class<String> clazz = String.class;

            // The five positional arguments follow the order dealTaskResult receives them in. The
            // handler is wrapped as a JSON object, so handler abc becomes {"id":"abc"}.
            Object[] params = {jobJson, "{\"id\":\"" + handlerID + "\"}", isPass, messages, bizDataJson};
            log.info("EASTaskApproveParam-jobJson:" +jobJson);
            log.info("EASTaskApproveParam-handlerID:" +handlerID);
            log.info("EASTaskApproveParam-isPass:" +isPass);
            log.info("EASTaskApproveParam-messages:" +messages);
            log.info("EASTaskApproveParam-bizDataJson:" +bizDataJson);
            // The remote reply is discarded. Any exception from the call propagates unchanged
            // through the throws clause.
            Axis2RpcCallInterface.invoke(url, params, namespaceURI, localPart, clazz, sessionId);
            return true;
        }
        log.error("登录 eas失败");
        throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception", ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_0", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
    }

	/**
	 * This method and the three after it return false without contacting EAS.
	 */
	@Override
	public boolean workDone(String action, BigInteger jobID, String handlerID) {
		return false;
	}

	@Override
	public boolean flowBack(BigInteger jobID, String handlerID, String messages, int jobPriorityID,
			int flowBackStgID) {
		return false;
	}

	@Override
	public boolean discard(BigInteger jobID, String handlerID, String messages) {
		return false;
	}

	@Override
	public boolean pause(BigInteger jobID, String handlerID, String msgTitle, String messages) {
		return false;
	}

    /**
     * 获取流程实例的结构Json
     *
     * @param task     任务单
     * @param userId   当前用户
     * @param messages 理由
     * @return 流程结构对象Json
     */
    private String getJobParamJson(DynamicObject task, String userId, String messages, boolean isPass, int decision) {
        // When decision is 0, handlerOpinion stays 0 and ISCALLBACK is absent. Any non-zero
        // decision replaces handlerOpinion, with ISCALLBACK true only for 3. For example, decision
        // 3 gives handlerOpinion 3 and ISCALLBACK true, while decision 2 gives handlerOpinion 2
        // and ISCALLBACK false.
        EASConfig eas = EASConfig.getConfig();
        // The map holds at most 15 keys, so a capacity of 20 avoids resizing. Because it is a
        // HashMap, key order in the JSON is not fixed.
        Map<String, Object> inputMap = new HashMap<String, Object>(20);
        inputMap.put("handlerOpinion", 0);
        if(decision != 0) {
            if (decision == 3) {
                inputMap.put("ISCALLBACK", Boolean.TRUE);
            } else {
                inputMap.put("ISCALLBACK", Boolean.FALSE);
            }
            inputMap.put("handlerOpinion", decision);
        }
        // A missing assignid is sent as an empty string, so the assignId key is always present.
        inputMap.put("assignId", task.get("assignid") == null ? "" : task.get("assignid"));
        inputMap.put("solution", eas.getSolution());
        inputMap.put("dataCenter", eas.getDataCenter());
        inputMap.put("isPhotoCopy", Boolean.TRUE);
        inputMap.put("isNode", Boolean.FALSE);
        inputMap.put("isPass", isPass);
        inputMap.put("handlerID", userId);
        inputMap.put("opinion", messages);
        inputMap.put("jobPriority", 1);
        // The level is "2" for approval and "1" for rejection, sent as strings.
        inputMap.put("level", isPass ? "2" : "1");
        inputMap.put("barCodeID", "");
        // multiStatus is "2" only when approving a task whose multistate equals the string "1".
        // Rejections and any other state send "0".
        if (isPass && "1".equals(task.get("multistate"))) {
            inputMap.put("multiStatus", "2");
        } else {
            inputMap.put("multiStatus", "0");
        }
        inputMap.put("photoCopyerID", "");
        return SerializationUtils.toJsonString(inputMap);
    }

    public static void main(String[] args) throws RemoteException {
        new EasTaskFacadeImpl();
    }
    

	/**
     * 功能描述: 获取审批意见
     */
    @Override
    public String getApprovalOpinion(String billid, String procinstId, long taskid) throws Exception {


        // Returns the raw string EAS gives for the bill and process instance pair, with no
        // parsing.
        String result = "";
        EASConfig eas = EASConfig.getConfig();
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        // Login failures here throw a plain KDException under resource key EasTaskFacadeImpl_1,
        // unlike the coded exceptions used by the approval methods.
        if (svcCtx == null) {
            throw new KDException(ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_1", "ssc-task-ext", new Object[0]));
        }
        String sessionId = svcCtx.getSessionId();
        if (sessionId != null && StringUtils.isNotEmpty(sessionId)) {
            String url = EasUrlSecurityUtil.buildWsdlUrl(eas.getIP(), eas.getPort(),  "/ormrpc/services/WSIntegrateBillFacade");
            String namespaceURI = EasUrlSecurityUtil.buildUrl(eas.getIP(), eas.getPort(),  "/ormrpc/services/WSIntegrateBillFacade");
            String localPart = "getApprove";
            Class<String> clazz = String.class;

            Object[] params = {billid, procinstId};
            result = Axis2RpcCallInterface.invoke(url, params, namespaceURI, localPart, clazz, sessionId);
            return result;
        }
        throw new KDException(ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_1", "ssc-task-ext", new Object[0]));
    }
    /**
     * 调用EAS接口获取附件大小，并获取附件流
     * @param paramMap
     * @return
     */
    @Override
    public Map getAttachment(Map<String, Object> paramMap) {

        // A missing attachmentID key makes toString throw NullPointerException before any login is
        // attempted.
        String attachmentID = paramMap.get("attachmentID").toString();
        log.info("getAttachment 开始获取附件 attachmentID : " + attachmentID);

        EASConfig eas = EASConfig.getConfig();
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        if (svcCtx == null) {
            log.error("登录 eas失败");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception", ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_0", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
        }

        String sessionId = svcCtx.getSessionId();
        // The result carries "size", the string from EAS, which is omitted when EAS returns null.
        // It also carries "data", the stream from AttachmentUtils.
        Map<String,Object> relt = new HashMap<>(2);

        if (sessionId != null && StringUtils.isNotEmpty(sessionId)) {
            try {
                String url = EasUrlSecurityUtil.buildWsdlUrl(eas.getIP(), eas.getPort(),  "/ormrpc/services/WSIntegrateBillFacade");
                String namespaceURI = EasUrlSecurityUtil.buildUrl(eas.getIP(), eas.getPort(),  "/ormrpc/services/WSIntegrateBillFacade");
                String localPart = "getAttachmentSize";
                Class<String> clazz = String.class;

                Object[] params = { attachmentID};
                log.info( "开始获取附件信息");
                String  attachMentSize= Axis2RpcCallInterface.invoke(url, params, namespaceURI, localPart, clazz, sessionId);
                if(attachMentSize!=null){
                    log.info( "附件大小 size: " +attachMentSize);
                    relt.put("size",attachMentSize);
                }
                log.info( "开始获取附件流");
                // The stream comes from AttachmentUtils, not from the EAS size call, so the two
                // values are obtained independently.
                InputStream  data= AttachmentUtils.getAttachment( attachmentID);
                relt.put("data",data);
                log.info( "开始获取附件流结束");
                return relt;
            } catch (Exception e) {
                log.error("获取附件流程报错", e);
                throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.GetAttachmentWfError", ResManager.loadKDString("获取附件流程报错。", "EasTaskFacadeImpl_2", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
            }
        }
        log.error("登录 eas失败");
        throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception", ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_0", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
    }


    @Override
    public void synAttachmentToExternal(String action, long attachmentID, String externalBillID, Map<String, Object> syscParam) {
        // Only "add" and "delete" trigger a sync. Any other action, including null, does nothing,
        // and calling equals on the literal avoids a null dereference.
        if("add".equals(action)) {
            AttachmentUtils.syncAddedAttachment(attachmentID, externalBillID);
        } else if("delete".equals(action)) {
            AttachmentUtils.syncDeletedAttachment(attachmentID, externalBillID);
        }
    }

    /**
     *功能描述:EAS工作流更新任务处理人信息
     */
    @Override
    public void updateAssignmentPerformer(Long jobid, String assignId, long userID) throws Exception {

        String userIDStr = Long.toString(userID);
        // Looks up the external person mapped to the local user through the integration mapping
        // for bos_person. When no mapping exists, the method fails before any login.
        Map<String, String> easUser = SysIntegrationServiceHelper.getExternalData(
                1L, "bos_person", userIDStr, null, null);
        if (easUser == null) {
            log.error("当前用户没有维护与EAS系统职员映射关系，请联系系统管理员处理 userID : " + userIDStr);
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.NoEasPersonMapping",
                    ResManager.loadKDString("当前用户没有维护与EAS系统职员映射关系，请联系系统管理员处理。", "EasTaskFacadeImpl_3"
                            , "ssc-task-ext", new Object[0]), new Object[]{new Object()});
        }
        // 连接EAS登录用户
        EASConfig eas = EASConfig.getConfig();
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        if (svcCtx == null) {
            log.error("登录EAS系统失败！");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasError", ResManager.loadKDString("登录EAS系统失败。","EasTaskFacadeImpl_1","ssc-task-ext",new Object[0]), new Object[]{new Object()});
        }
        String sessionId = svcCtx.getSessionId();
        if (null != sessionId && StringUtils.isNotEmpty(sessionId)) {
            try {
                String url = EasUrlSecurityUtil.buildWsdlUrl(eas.getIP(), eas.getPort(), "/ormrpc/services/MultiapproveOpertationWebService");
                String namespaceURI = EasUrlSecurityUtil.buildUrl(eas.getIP(), eas.getPort(), "/ormrpc/services/MultiapproveOpertationWebService");
                String localPart = "updateAssignmentPerformer";
                // Sends the configured solution and data center, the assignment id, and the mapped
                // person's "id" value.
                Object[] params = {eas.getSolution(), eas.getDataCenter(),  assignId, easUser.get("id")};
                Axis2RpcCallInterface.invoke(url, params, namespaceURI, localPart, null);
            } catch (RemoteException e) {
                log.error("更新EAS工作流任务处理人出错", e);
                throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.EasPersonUpdateExeption",
                        String.format(ResManager.loadKDString("更新EAS工作流任务处理人出错，错误原因：%s。","EasTaskFacadeImpl_4","ssc-task-ext",new Object[0]), e.getMessage()), new Object[]{new Object()});
            }
        } else {
            log.error("登录EAS系统失败！");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasError", ResManager.loadKDString("登录EAS系统失败。","EasTaskFacadeImpl_1","ssc-task-ext",new Object[0]), new Object[]{new Object()});
        }
    }


	@Override
	public boolean embedApprove(long jobID, String handlerID, boolean isPass, String messages, DynamicObject bizData,
                                int decision, String decisionValue, boolean isTaskAdministor, IFormView subView) throws RemoteException {
		// 如果是管理流程，使用指定usrid来执行审批操作
        if(isTaskAdministor) {
			// As in approve, administrator-handled tasks use the fixed handler id.
			handlerID = "3qCfndVyQ7ylvLQ3zTWgmxO33n8=";
		}
        // jobParamJson 的参数
        DynamicObject task = BusinessDataServiceHelper.loadSingle(jobID, "task_task");
        String jobJson = getJobParamJson(task, handlerID, messages, isPass, decision);
        EASConfig eas = EASConfig.getConfig();
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        if (svcCtx == null) {
            log.error("登录 eas失败");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception", ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_0", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
        }
        String sessionId = svcCtx.getSessionId();
        if (sessionId != null && StringUtils.isNotEmpty(sessionId)) {
            String url = EasUrlSecurityUtil.buildWsdlUrl(eas.getIP(), eas.getPort(),  "/ormrpc/services/WSIntegrateBillFacade");
            String namespaceURI = EasUrlSecurityUtil.buildUrl(eas.getIP(), eas.getPort(),  "/ormrpc/services/WSIntegrateBillFacade");
            String localPart = "dealTaskResult";
            Class<String> clazz = String.class;
            // bizData is not serialized here. The fifth argument is the fixed JSON
            // {"embedBill":"embedBill"}, which is how this call differs from approve, besides how
            // errors are wrapped.
            Map<String, Object> inputMap = new HashMap<String, Object>(1);
            inputMap.put("embedBill", "embedBill");
            String bizDataJson = SerializationUtils.toJsonString(inputMap);

            Object[] params = {jobJson, "{\"id\":\"" + handlerID + "\"}", isPass, messages, bizDataJson};
            log.info("EASTaskApproveParam-jobJson:" +jobJson);
            log.info("EASTaskApproveParam-handlerID:" +handlerID);
            log.info("EASTaskApproveParam-isPass:" +isPass);
            log.info("EASTaskApproveParam-messages:" +messages);
            log.info("EASTaskApproveParam-bizDataJson:" +bizDataJson);
            // A failed remote call is logged and rethrown with its cause, so true means EAS took the decision.
            try {
                Axis2RpcCallInterface.invoke(url, params, namespaceURI, localPart, clazz, sessionId);

            } catch (Exception e) {
                log.error("embedApprov接口调用失败", e);
                throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.EmbedApproveError",
                        String.format(ResManager.loadKDString("EAS审批接口调用失败，错误原因：%s。", "EasTaskFacadeImpl_5", "ssc-task-ext", new Object[0]), e.getMessage()), new Object[]{new Object()});
            }
            return true;
        }
        log.error("登录 eas失败");
        throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception", ResManager.loadKDString("登录EAS系统失败。", "EasTaskFacadeImpl_0", "ssc-task-ext", new Object[0]), new Object[]{new Object()});
	}


	@Override
	public String getEmbedWFUrl(Long taskID, boolean isHis) {
		// isHis selects task_task or task_taskhistory. A missing record yields an empty string;
		// otherwise the flowchart URL is built from the task's billid.
		DynamicObject task = null;
		if (!isHis) {
			task = BusinessDataServiceHelper.loadSingle(taskID, "task_task");
		} else {
			task = BusinessDataServiceHelper.loadSingle(taskID, "task_taskhistory");
		}
		if (task == null) {
			return "";
		}
		String billID = task.getString("billid");
		return ViewFlowchartUtil.buildEasWFUrl(billID);
	}
}
