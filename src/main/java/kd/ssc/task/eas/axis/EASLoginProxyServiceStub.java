/*
 * Holds the login result type; its only state is the session id that AttachmentUtils.invoke reads
 * to decide whether login worked.
 */
package kd.ssc.task.eas.axis;

/**
 * EAS登录服务的客户端类型
 */
public class EASLoginProxyServiceStub {

    /**
     * 登录结果, 由axis2按返回报文填充
     */
    public static class WSContext {

        private String sessionId;

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }
    }
}
