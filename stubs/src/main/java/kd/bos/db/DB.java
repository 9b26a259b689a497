// Stand-in of the platform: its database, an H2 database in PostgreSQL mode.
package kd.bos.db;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

/**
 * One connection to the database that the system property {@code kd.bos.db.url} names (an in-memory one by
 * default). On first use it creates the platform's tables, then the project's {@code schema.sql}, then runs
 * the data script that the system property {@code kd.bos.db.data} names, if any.
 */
public final class DB {

    private static Connection connection;

    private DB() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                String url = System.getProperty("kd.bos.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
                Connection c = DriverManager.getConnection(url + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE");
                runResource(c, "/kd/bos/platform.sql");
                runResource(c, "/schema.sql");
                String data = System.getProperty("kd.bos.db.data");
                if (data != null && !data.isEmpty()) {
                    try (Reader r = new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8)) {
                        RunScript.execute(c, r);
                    }
                }
                connection = c;
            } catch (Exception e) {
                throw new IllegalStateException("platform database: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    private static void runResource(Connection c, String name) throws Exception {
        try (Reader r = new InputStreamReader(DB.class.getResourceAsStream(name), StandardCharsets.UTF_8)) {
            RunScript.execute(c, r);
        }
    }

    /** Rows as maps of lower-case column label to value. */
    public static List<Map<String, Object>> query(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " -- " + sql, e);
        }
    }

    public static int update(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " -- " + sql, e);
        }
    }

    public static long nextId() {
        return ((Number) query("select next value for kd_id_seq", new ArrayList<>()).get(0).values().iterator().next()).longValue();
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object p = params.get(i);
            ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
        }
        return ps;
    }
}
