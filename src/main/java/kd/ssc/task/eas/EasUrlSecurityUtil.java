/*
 * Builds plain HTTP addresses for the EAS host by joining ip, port and path. The WSDL form adds
 * the ?wsdl query.
 */
package kd.ssc.task.eas;

/**
 * 拼装EAS服务地址
 */
public class EasUrlSecurityUtil {

    /**
     * @return http://ip:port + path, 也作为webservice的命名空间
     */
    public static String buildUrl(String ip, String port, String path) {
        return "http://" + ip + ":" + port + path;
    }

    /**
     * @return webservice的wsdl地址
     */
    public static String buildWsdlUrl(String ip, String port, String path) {
        return buildUrl(ip, port, path) + "?wsdl";
    }
}
