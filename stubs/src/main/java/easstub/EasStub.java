// Stand-in of the ERP (EAS): its web services, deployed as plain Java classes on Axis2's own HTTP server.
package easstub;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL2Constants;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.MessageReceiver;
import org.apache.axis2.rpc.receivers.RPCInOnlyMessageReceiver;
import org.apache.axis2.rpc.receivers.RPCMessageReceiver;
import org.apache.axis2.transport.http.SimpleHTTPServer;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Serves EASLogin, WSIntegrateBillFacade, MultiapproveOpertationWebService and WSSSCTaskCenterBaseSeviceFacade
 * under {@code http://127.0.0.1:PORT/ormrpc/services/NAME}. What the ERP holds (users, assignments, bills, loans
 * of appliers, attachments) is loaded from a JSON data file into memory; the calls change it there.
 * Usage: {@code EasStub PORT DATA_FILE}.
 */
public class EasStub {

    static final ObjectMapper JSON = new ObjectMapper();

    /** The data file's sections, by name; each maps a key (user, assignment id, bill id ...) to its value. */
    static final Map<String, Map<String, Object>> DATA = new ConcurrentHashMap<>();
    static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("EAS stand-in listening on http://127.0.0.1:" + args[0] + "/ormrpc/services/");
    }

    public static SimpleHTTPServer start(int port, String dataFile) throws Exception {
        load(dataFile);
        ConfigurationContext context = ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null);
        context.setContextRoot("ormrpc");
        AxisConfiguration config = context.getAxisConfiguration();
        Map<String, MessageReceiver> receivers = new HashMap<>();
        receivers.put(WSDL2Constants.MEP_URI_IN_OUT, new RPCMessageReceiver());
        receivers.put(WSDL2Constants.MEP_URI_IN_ONLY, new RPCInOnlyMessageReceiver());
        receivers.put(WSDL2Constants.MEP_URI_ROBUST_IN_ONLY, new RPCInOnlyMessageReceiver());
        for (Class<?> service : new Class<?>[]{EASLogin.class, WSIntegrateBillFacade.class,
                MultiapproveOpertationWebService.class, WSSSCTaskCenterBaseSeviceFacade.class}) {
            String namespace = "http://127.0.0.1:" + port + "/ormrpc/services/" + service.getSimpleName();
            AxisService axisService = AxisService.createService(service.getName(), config, receivers, namespace, namespace,
                    EasStub.class.getClassLoader());
            axisService.setName(service.getSimpleName());
            config.addService(axisService);
        }
        SimpleHTTPServer server = new SimpleHTTPServer(context, port);
        server.start();
        return server;
    }

    /** Replaces what the stand-in holds by the data file's content, and forgets every session. */
    @SuppressWarnings("unchecked")
    public static void load(String dataFile) throws Exception {
        DATA.clear();
        SESSIONS.clear();
        Map<String, Map<String, Object>> sections = JSON.readValue(new File(dataFile), Map.class);
        for (Map.Entry<String, Map<String, Object>> section : sections.entrySet()) {
            DATA.put(section.getKey(), new ConcurrentHashMap<>(section.getValue()));
        }
    }

    public static Map<String, Object> section(String name) {
        return DATA.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    /** The entry of a section, as a mutable map; a fault where there is none. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> entry(String section, String key) {
        Object found = key == null ? null : section(section).get(key);
        if (found == null) {
            throw new IllegalArgumentException("unknown " + section + " " + key);
        }
        return (Map<String, Object>) found;
    }

    /** Prints the call, then refuses it unless its SessionId header names a session of a login. */
    static void call(String operation, boolean needsSession, Object... args) {
        System.out.println("EAS " + operation + " " + Arrays.toString(args));
        if (!needsSession) {
            return;
        }
        String sessionId = null;
        SOAPHeader header = MessageContext.getCurrentMessageContext().getEnvelope().getHeader();
        for (Iterator<?> it = header == null ? null : header.getChildElements(); it != null && it.hasNext(); ) {
            OMElement element = (OMElement) it.next();
            if ("SessionId".equals(element.getLocalName())) {
                sessionId = element.getText();
            }
        }
        if (sessionId == null || !SESSIONS.contains(sessionId)) {
            throw new IllegalStateException("no valid session");
        }
    }

    static String toJson(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> fromJson(String json) {
        try {
            return json == null ? new LinkedHashMap<>() : JSON.readValue(json, Map.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
