/*
 * Moves attachments to and from EAS through its WSIntegrateBillFacade web service. Each public
 * method calls invoke, which reads the stored EAS settings, logs in again, and runs the named
 * operation with positional parameters, passing the session id along. Content travels as base64
 * text both ways: getAttachment decodes the returned text into an in-memory stream, and
 * syncAddedAttachment encodes the bytes stored in a bos_attachment record. A failed login and a
 * failed call each become a KDException with its own error code.
 */
package kd.ssc.task.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.eas.Axis2RpcCallInterface;
import kd.ssc.task.eas.EASConfig;
import kd.ssc.task.eas.EasUrlSecurityUtil;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;

/**
 * 通过EAS的WSIntegrateBillFacade读取与同步附件
 */
public class AttachmentUtils {

    private static final Log log = LogFactory.getLog(AttachmentUtils.class);

    /**
     * @return EAS附件的内容（接口返回base64文本）
     */
    public static InputStream getAttachment(String attachmentID) {
        String content = invoke("getAttachment", new Object[]{attachmentID});
        // The whole attachment is decoded into memory before the stream is returned.
        return new ByteArrayInputStream(Base64.getDecoder().decode(content));
    }

    /**
     * 将平台附件（bos_attachment 的名称与内容）发送到外部单据
     */
    public static void syncAddedAttachment(long attachmentID, String externalBillID) {
        DynamicObject attachment = BusinessDataServiceHelper.loadSingle(attachmentID, "bos_attachment");
        // For example, the five bytes of hello are sent as aGVsbG8=.
        String content = Base64.getEncoder().encodeToString((byte[]) attachment.get("content"));
        // EAS expects the parameters in this order: external bill id, platform attachment id as
        // text, file name, then content.
        invoke("addAttachment", new Object[]{externalBillID, Long.toString(attachmentID), attachment.getString("name"), content});
    }

    /**
     * 从外部单据删除该附件
     */
    public static void syncDeletedAttachment(long attachmentID, String externalBillID) {
        // Uses the same bill and attachment id pair as addAttachment, so the entry that was added
        // is the one removed.
        invoke("deleteAttachment", new Object[]{externalBillID, Long.toString(attachmentID)});
    }

    private static String invoke(String localPart, Object[] params) {
        EASConfig eas = EASConfig.getConfig();
        // Logs in on every call; a null context is treated the same as a missing session.
        EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
        String sessionId = svcCtx == null ? null : svcCtx.getSessionId();
        // An empty or missing session id stops the call before any operation reaches EAS.
        if (StringUtils.isEmpty(sessionId)) {
            log.error("登录 eas失败");
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.LoginEasWsNextEception", ResManager.loadKDString("登录EAS系统失败。", "AttachmentUtils_0", "ssc-task-ext"), new Object[0]);
        }
        // The WSDL address and the namespace below both come from this one path.
        String path = "/ormrpc/services/WSIntegrateBillFacade";
        // The login check sits outside this try, so its KDException is not wrapped again as an
        // attachment error.
        try {
            // The service address also serves as the namespace, and the result is asked for as a
            // String.
            return Axis2RpcCallInterface.invoke(EasUrlSecurityUtil.buildWsdlUrl(eas.getIP(), eas.getPort(), path), params,
                    EasUrlSecurityUtil.buildUrl(eas.getIP(), eas.getPort(), path), localPart, String.class, sessionId);
        } catch (Exception e) {
            log.error("EAS附件接口调用失败：" + localPart, e);
            throw TaskKDExcetptionUtil.createKDException(e, "fi.ssc.EasAttachmentError",
                    String.format(ResManager.loadKDString("EAS附件接口调用失败：%s。", "AttachmentUtils_1", "ssc-task-ext"), e.getMessage()), new Object[0]);
        }
    }
}
