// Stand-in of the platform: queries of an entity's table.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, "id") != null;
    }

    /**
     * Ignores algoKey, which the platform passes on to its query engine.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return DataSet.query(entity, fields, filters, orderBy);
    }
}
