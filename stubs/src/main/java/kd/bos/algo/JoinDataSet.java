// Stand-in of the platform: a join of two data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String on;
    private String fields = "*";

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on = leftField + " = " + rightField;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = String.join(", ", fields);
        return this;
    }

    public DataSet finish() {
        List<Object> params = new ArrayList<>(left.params);
        params.addAll(right.params);
        return new DataSet("select " + fields + " from " + left.from() + " " + type.name() + " join " + right.from()
                + " on " + on, params);
    }
}
