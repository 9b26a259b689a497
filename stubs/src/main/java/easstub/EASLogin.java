// Stand-in of the ERP (EAS): its login service.
package easstub;

import java.util.UUID;

public class EASLogin {

    /** A new session where user and password match the data's {@code users}, else a context with no session. */
    public WSContext login(String user, String password, String solution, String dataCenter, String language,
            int dbType, String dbName) {
        EasStub.call("login", false, user, solution, dataCenter, language, dbType, dbName);
        WSContext context = new WSContext();
        if (password != null && password.equals(EasStub.section("users").get(user))) {
            context.setSessionId(UUID.randomUUID().toString());
            EasStub.SESSIONS.add(context.getSessionId());
        }
        return context;
    }
}
