// Stand-in of the platform: a query's result; each operation wraps the SQL, which runs when the set is iterated.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class DataSet implements AutoCloseable, Iterable<Row> {

    private static final AtomicInteger ALIASES = new AtomicInteger();

    final String sql;
    final List<Object> params;

    DataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    /** Rows of an entity's table; fields as the platform writes them ({@code x.id} is column x). */
    public static DataSet query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        String sql = "select " + QFilter.column(fields) + " from " + entity + QFilter.where(filters, params);
        return new DataSet(orderBy == null || orderBy.isEmpty() ? sql : sql + " order by " + orderBy, params);
    }

    /** This set as a derived table of the next query. */
    String from() {
        return "(" + sql + ") t" + ALIASES.incrementAndGet();
    }

    @Override
    public Iterator<Row> iterator() {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : DB.query(sql, params)) {
            rows.add(new Row(values));
        }
        return rows.iterator();
    }

    @Override
    public void close() {
    }

    public int count(String field, boolean distinct) {
        String sql = "select count(" + (distinct ? "distinct " : "") + field + ") as n from " + from();
        return ((Number) DB.query(sql, params).get(0).get("n")).intValue();
    }

    public DataSet select(String[] fields) {
        return new DataSet("select " + String.join(", ", fields) + " from " + from(), params);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** Keeps duplicates. */
    public DataSet union(DataSet other) {
        List<Object> all = new ArrayList<>(params);
        all.addAll(other.params);
        return new DataSet("select * from " + from() + " union all select * from " + other.from(), all);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public DataSet orderBy(String[] fields) {
        return new DataSet("select * from " + from() + " order by " + String.join(", ", fields), params);
    }
}
