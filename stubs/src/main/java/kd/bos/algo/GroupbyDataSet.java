// Stand-in of the platform: a grouping of a data set with its aggregates.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {

    private final DataSet source;
    private final String keys;
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.keys = String.join(", ", fields);
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add("count(*) as " + alias);
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add("sum(" + field + ") as " + alias);
        return this;
    }

    public DataSet finish() {
        StringBuilder select = new StringBuilder(keys);
        for (String aggregate : aggregates) {
            select.append(", ").append(aggregate);
        }
        return new DataSet("select " + select + " from " + source.from() + " group by " + keys, source.params);
    }
}
