/*
 * Calls remote SOAP operations over Axis2 RPC, either reading back one typed result or expecting
 * none. Each public invoke builds a fresh client through buildServiceClient, which points it at
 * the URL, sets connect and read timeouts, and adds a session header only when a sessionId is
 * given. The operation is then called by its qualified name, and the client is cleaned up in
 * finally whether the call succeeds or throws. Calls share nothing but the logger and timeout
 * constants, so no call order is required.
 */
package kd.ssc.task.eas;

import javax.xml.namespace.QName;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.rpc.client.RPCServiceClient;

/**
 * 通过axis2调用eas的webservice服务
 *
 */
public class Axis2RpcCallInterface {

    private static final Log log = LogFactory.getLog(Axis2RpcCallInterface.class);

    /**
     * Connect timeout is 60000 ms and read (socket) timeout is 10000 ms, both passed into the
     * client options below, so a slow response fails after 10 s even if connecting was quick.
     */
    private static final int TIMEOUT_MILLIS = 60 * 1000;
    private static final int READTIMEOUT_MILLIS = 10 * 1000;

    /**
     * 构造webservice调用客户端
     *
     * @param url 完整的访问url
     * @param sessionId 非空时作为请求头附加到客户端
     */
    private static RPCServiceClient buildServiceClient(String url, final String sessionId) throws AxisFault {
        RPCServiceClient serviceClient = new RPCServiceClient();
        Options options = serviceClient.getOptions();
        options.setTo(new EndpointReference(url));
        options.setProperty("CONNECTION_TIMEOUT", TIMEOUT_MILLIS);
        options.setProperty("SO_TIMEOUT", READTIMEOUT_MILLIS);

        // A null or empty sessionId returns a client with no header, as the login call uses.
        // Otherwise the header built from sessionId is added to this client for every request it
        // sends.
        if (StringUtils.isEmpty(sessionId)) {
            return serviceClient;
        }

        final OMElement header = HeaderOMElement.createHeaderOMElement(sessionId);
        serviceClient.addHeader(header);

        return serviceClient;
    }

    /**
     * 调用远程的webservice
     *
     * @param <T> 请求返回结果类型的泛型
     *
     * @param url 完整的访问URL, 指向wsdl描述文件
     * @param params 用于请求的参数数组
     * @param namespaceURI 命名空间, 例如 <code>http://test.ws.demo/</code>
     * @param localPart 请求方法, 例如 <code>testReturnString</code>, 即wsdl中<wsdl:operation name="testReturnString">标签的名称
     *
     * @param t 返回类型,例如返回String, 则参数为 <code>String.class</code>
     *
     * @return 返回远程调用的结果
     * @throws AxisFault 调用失败或返回结果为空时抛出
     */
    public static <T> T invoke(String url, Object[] params, String namespaceURI, String localPart, Class<T> t, final String sessionId) throws AxisFault {
        log.info(String.format("发起调用的参数：url: %s, localPart: %s, return type: %s", url, localPart, t));
        RPCServiceClient serviceClient = buildServiceClient(url, sessionId);
        try {
            QName qname = new QName(namespaceURI, localPart);
            // The one-element class array tells Axis2 to convert the first response element to t.
            // An absent or null result becomes an AxisFault, so callers never get null, and t.cast
            // throws ClassCastException if the converted value is not a t.
            Object[] results = serviceClient.invokeBlocking(qname, params, new Class[] {t});
            if (results == null || results.length == 0 || results[0] == null) {
                throw new AxisFault(String.format("Remote service returned empty result, localPart: %s", localPart));
            }
            return t.cast(results[0]);
        } finally {
            if (serviceClient != null) {
                serviceClient.cleanup();
            }
        }
    }

    /**
     * 调用远程的webservice,调用的方法无返回值
     *
     * @param url 完整的访问URL, 指向wsdl描述文件
     * @param params 用于请求的参数数组
     * @param namespaceURI 命名空间, 例如 <code>http://test.ws.demo/</code>
     * @param localPart 请求方法, 例如 <code>testReturnString</code>
     */
    public static void invoke(String url, Object[] params, String namespaceURI, String localPart, final String sessionId) throws AxisFault {
        log.info(String.format("发起调用的参数：url: %s, localPart: %s", url, localPart));
        RPCServiceClient serviceClient = buildServiceClient(url, sessionId);
        try {
            QName qname = new QName(namespaceURI, localPart);
            // invokeRobust reads no result, but a SOAP fault in the reply still surfaces as an
            // AxisFault.
            serviceClient.invokeRobust(qname, params);
        } finally {
            if (serviceClient != null) {
                serviceClient.cleanup();
            }
        }
    }
}
