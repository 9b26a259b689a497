/*
 * Creates the SOAP header that carries an EAS session id. It is an element named SessionId in the
 * login service namespace with prefix ns1, and its text is the given id. A new element is built on
 * each call.
 */
package kd.ssc.task.eas;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * 携带EAS会话标识的SOAP请求头
 */
public class HeaderOMElement {

    /**
     * EAS登录服务的命名空间
     */
    private static final String LOGIN_NAMESPACE = "http://login.webservice.bos";

    public static OMElement createHeaderOMElement(String sessionId) {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement header = factory.createOMElement("SessionId", factory.createOMNamespace(LOGIN_NAMESPACE, "ns1"));
        header.setText(sessionId);
        return header;
    }
}
