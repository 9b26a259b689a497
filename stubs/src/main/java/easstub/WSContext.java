// Stand-in of the ERP (EAS): the login's reply, a session id (none where the login failed).
package easstub;

public class WSContext {

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
