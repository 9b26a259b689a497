/*
 * Implements ImageFacade against EAS, where only the rescan operations make remote calls:
 * viewPhoto returns null and isImageReady returns false. imageRescan loads the EAS configuration,
 * logs in to get a session id, picks the remote operation from the operation code, and calls the
 * task center facade with that session as its header. cancelReScan just delegates to imageRescan,
 * so the operation code alone decides between rescan and cancel.
 */
package kd.ssc.task.eas;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;
import kd.ssc.task.face.ImageFacade;
import kd.ssc.task.image.SscImageServiceUtil;

public class EasImageFacadeImpl implements ImageFacade{
    private static final Log log = LogFactory.getLog(EasImageFacadeImpl.class);
    @Override
    public String viewPhoto(BigInteger jobID, String handlerID, boolean allowRescan) {
        return null;
    }

    @Override
    public boolean isImageReady(String extendERPId, String barCodeID) {
        return false;
    }

    @Override
    public void imageRescan(String imageNumber,String billid,String operatorid,String operation) throws Exception {
        log.info("通知--imageRescan--开始");
        EASConfig eas = EASConfig.getConfig();
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        if (svcCtx == null) {
            throw new KDException(ResManager.loadKDString("登录EAS系统失败。", "EasImageFacadeImpl_0", "ssc-task-ext"));
        }
        String sessionId = svcCtx.getSessionId();//获取sessionId
        // A null, empty or whitespace-only session id is rejected before any remote call, since it
        // is sent as the facade call's session header.
        if (sessionId == null || StringUtils.isBlank(sessionId.trim())) {
            log.error("postEAS 退扫同步失败,获取sessionId失败");
            throw new KDException(ResManager.loadKDString("登录EAS系统失败。", "EasImageFacadeImpl_0", "ssc-task-ext"));
        }
        // 5: 退扫, 20: 取消退扫
        String localPart = "";
        // Code "5" selects imageRescan and "20" selects imageCancelRescan. Any other code leaves
        // localPart empty and the call still goes ahead, and a null operation throws
        // NullPointerException here.
        if (operation.equals("5")) {
            localPart = "imageRescan";
        } else if (operation.equals("20")) {
            localPart = "imageCancelRescan";
        }
        try {
            //  退扫/取消退扫
            String url = EasUrlSecurityUtil.buildWsdlUrl(eas.getIP(), eas.getPort(), "/ormrpc/services/WSSSCTaskCenterBaseSeviceFacade");
            String namespaceURI = EasUrlSecurityUtil.buildUrl(eas.getIP(), eas.getPort(), "/ormrpc/services/WSSSCTaskCenterBaseSeviceFacade");
            Class<String> clazz = String.class;
            Map<String, String> map = SscImageServiceUtil.NextToEAS();

            // The first argument is sent as null, and the fourth is the EASuserID entry of the map
            // returned by SscImageServiceUtil.NextToEAS.
            Object[] params = {null, imageNumber, billid, map.get("EASuserID")};
            String result = Axis2RpcCallInterface.invoke(url, params, namespaceURI, localPart, clazz, sessionId);
            log.info("postEAS -result : " + result);
        } catch (RemoteException e) {
            log.error("postEAS 退扫同步失败 : " + e);
            throw e;
        }
    }

    @Override
    public void cancelReScan(String imageNumber,String billid,String operatorid,String operation) throws Exception {
        imageRescan(imageNumber,billid,operatorid,operation);
    }
}
