/*
 * Holds the connection and login settings for an EAS server and turns them into a logged-in
 * session. getConfig reads one bas_easconfig record through the ORM, copies its fields as strings
 * and parses dbtype to an int. loginEAS sends those settings to the EASLogin service's login
 * operation through Axis2RpcCallInterface, with no session header, and returns the WSContext whose
 * session id later calls use. So the fields must be filled, by getConfig or the setters, before
 * loginEAS runs.
 */
package kd.ssc.task.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;

public class EASConfig {

    private static Log log = LogFactory.getLog(EASConfig.class);

    private String IP;
    private String Port;
    private String UserName;
    private String Password;
    private String Solution;
    private String DataCenter;
    private String Language;
    /**
     * Defaults to 0 if never set, but getConfig always overwrites it with the parsed dbtype.
     */
    private int DbType = 0;

    public String getIP() {
        return IP;
    }

    public void setIP(String iP) {
        IP = iP;
    }

    public String getPort() {
        return Port;
    }

    public void setPort(String port) {
        Port = port;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getSolution() {
        return Solution;
    }

    public void setSolution(String solution) {
        Solution = solution;
    }

    public String getDataCenter() {
        return DataCenter;
    }

    public void setDataCenter(String dataCenter) {
        DataCenter = dataCenter;
    }

    public String getLanguage() {
        return Language;
    }

    public void setLanguage(String language) {
        Language = language;
    }

    public int getDbType() {
        return DbType;
    }

    public void setDbType(int dbType) {
        DbType = dbType;
    }


    public static EASConfig getConfig() {
        ORM orm = ORM.create();
        // queryOne with no filter takes a single record. If none exists, easConfig is null and the
        // first get below throws NullPointerException, and a null column value likewise fails at
        // toString.
        DynamicObject easConfig = orm.queryOne("bas_easconfig", null);

        EASConfig eas = new EASConfig();
        eas.setIP(easConfig.get("ip").toString());
        eas.setLanguage(easConfig.get("language").toString());
        eas.setUserName(easConfig.get("username").toString());
        // Integer.parseInt throws NumberFormatException unless the stored dbtype is a plain
        // integer: "2" gives 2 but "2.0" fails.
        eas.setDbType(Integer.parseInt(easConfig.get("dbtype").toString()));
        eas.setSolution(easConfig.get("solution").toString());
        eas.setPort(easConfig.get("port").toString());
        eas.setDataCenter(easConfig.get("datacenter").toString());
        eas.setPassword(easConfig.get("password").toString());

        return eas;

    }

    /**
     * 获取工作流登录EAS的webservice客户端
     *
     * @return 返回WSContext, 其中的sessionId为后续访问webservice的标识session.
     * @throws KDException 发生异常时抛出
     */
    public static EASLoginProxyServiceStub.WSContext loginEAS(EASConfig eas) {

        if (eas == null) {
            throw new KDException(new ErrorCode("fi.ssc.LoginEasException", ResManager.loadKDString("EAS配置对象不能为空。", "EASConfig_2", "ssc-task-ext")));
        }
        // 客户端
        String loginURL = EasUrlSecurityUtil.buildWsdlUrl(eas.getIP(), eas.getPort(), "/ormrpc/services/EASLogin");
        String userName = eas.getUserName();
        String password = eas.getPassword();
        String slnName = eas.getSolution();
        String dcName = eas.getDataCenter();
        String language = eas.getLanguage();
        int dbType = eas.getDbType();

        EASLoginProxyServiceStub.WSContext result = null;
        try {
            // These are the positional arguments of the remote login operation: user, password,
            // solution, data center, language, database type and the constant "BaseDB". Reordering
            // them changes what the server receives.
            Object[] params = new Object[]{userName, password, slnName, dcName, language, dbType, "BaseDB"};
            String namespaceURI = EasUrlSecurityUtil.buildUrl(eas.getIP(), eas.getPort(), "/ormrpc/services/EASLogin");
            String localPart = "login";
            Class<EASLoginProxyServiceStub.WSContext> clazzs = EASLoginProxyServiceStub.WSContext.class;

            // Null sessionId means no session header, since no session exists before login. invoke
            // throws rather than returning null, so a normal return always carries a non-null
            // WSContext.
            result = Axis2RpcCallInterface.invoke(loginURL, params, namespaceURI, localPart, clazzs, null);
        } catch (final Exception e) {
            log.error("EAS login failed", e);

            // Every failure, including the AxisFault for an empty result, is logged and rethrown
            // as a KDException whose message embeds e.getMessage().
            throw new KDException(e, new ErrorCode("fi.ssc.LoginEasException", String.format(ResManager.loadKDString("工作流登录EAS失败，失败原因：%s。", "EASConfig_0", "ssc-task-ext"), e.getMessage())));
        }
        return result;
    }


}
