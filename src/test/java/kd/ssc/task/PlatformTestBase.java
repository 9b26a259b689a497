/*
 * Shared JUnit base class. Once per test class it starts EasStub on a free port and stops it
 * afterwards. Before each test it runs these steps in order: clear the public tables, run the
 * platform script, write the port into bas_easconfig, reload the EAS data, and set the current
 * user. The port must be written after the script, because the script's own value would not point
 * at this server. Subclasses use sql for setup rows and port to build expected addresses.
 */
package kd.ssc.task;

import java.io.FileReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.axis2.transport.http.SimpleHTTPServer;
import org.h2.tools.RunScript;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import easstub.EasStub;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;

/**
 * Each test starts from the sample data (stubs/platform-data.sql, stubs/eas-data.json), user 1 current, with the
 * EAS stand-in on a free loopback port that bas_easconfig points at.
 */
public abstract class PlatformTestBase {

    private static SimpleHTTPServer server;
    private static int port;

    @BeforeClass
    public static void startEas() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the system pick any free port; the socket is closed so the server can
            // bind to it.
            port = socket.getLocalPort();
        }
        server = EasStub.start(port, "stubs/eas-data.json");
    }

    @AfterClass
    public static void stopEas() {
        server.stop();
    }

    @Before
    public void resetData() throws Exception {
        // Every public table is emptied, so rows a test inserted are gone before the next one
        // starts.
        for (Map<String, Object> table : DB.query("select table_name from information_schema.tables where table_schema = 'public'", new ArrayList<>())) {
            sql("delete from " + table.get("table_name"));
        }
        try (Reader data = new FileReader("stubs/platform-data.sql")) {
            RunScript.execute(DB.connection(), data);
        }
        sql("update bas_easconfig set port = ?", String.valueOf(port));
        // EAS data is reloaded too, because tests change EasStub sections in place.
        EasStub.load("stubs/eas-data.json");
        RequestContext.get().setUserId("1");
    }

    protected static void sql(String sql, Object... params) {
        // The values go in as positional parameters in the given order.
        DB.update(sql, new ArrayList<>(Arrays.asList(params)));
    }

    protected static int port() {
        return port;
    }
}
