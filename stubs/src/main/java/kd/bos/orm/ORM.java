// Stand-in of the platform: the object-relational access to the entities' tables.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject queryOne(String entity, QFilter[] filters) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "*", filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Ignores algoKey, which the platform passes on to its query engine.
     */
    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return DataSet.query(entity, fields, filters, null);
    }

    /** The entity's type, its properties being its table's columns; null for an unknown entity. */
    public DynamicObjectType getDataEntityType(String entity) {
        // The platform takes an entity's type from its metadata; this stub reads the table's
        // columns from information_schema instead.
        List<String> properties = new ArrayList<>();
        for (Map<String, Object> row : DB.query("select column_name from information_schema.columns where table_name = ?"
                + " order by ordinal_position", Collections.singletonList((Object) entity.toLowerCase()))) {
            properties.add(row.get("column_name").toString().toLowerCase());
        }
        return properties.isEmpty() ? null : new DynamicObjectType(entity, properties);
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(getDataEntityType(entity));
    }

    public DynamicObject getById(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
