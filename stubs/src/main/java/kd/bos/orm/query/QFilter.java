// Stand-in of the platform: a query condition, turned into SQL with parameters.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter {

    private final String sql;
    private final List<Object> params;

    /** cp is a SQL comparison ({@code =}, {@code >} ...) or {@code in} / {@code not in} with a collection or array. */
    public QFilter(String property, String cp, Object value) {
        String column = column(property);
        if (cp.trim().toLowerCase().endsWith("in")) {
            params = new ArrayList<>(value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value));
            sql = params.isEmpty() ? (cp.trim().equalsIgnoreCase("in") ? "1=0" : "1=1")
                    : column + " " + cp + " (" + String.join(",", Collections.nCopies(params.size(), "?")) + ")";
        } else {
            sql = column + " " + cp + " ?";
            params = Collections.singletonList(value);
        }
    }

    private QFilter(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    public static QFilter of(String expression, Object... params) {
        return new QFilter(column(expression), Arrays.asList(params));
    }

    /** A property path {@code x.id} is the column {@code x}. */
    public static String column(String property) {
        return property.replaceAll("\\b(\\w+)\\.id\\b", "$1");
    }

    /** The WHERE clause of the filters (empty for none); their parameters are added to params. */
    public static String where(QFilter[] filters, List<Object> params) {
        List<String> parts = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            parts.add("(" + f.sql + ")");
            params.addAll(f.params);
        }
        return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
