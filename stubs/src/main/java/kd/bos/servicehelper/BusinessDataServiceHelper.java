// Stand-in of the platform: loads data objects of an entity.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The object with that id and all its properties; null where there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, "*");
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        DynamicObject[] found = load(entity, fields, new QFilter[]{new QFilter("id", "=", Long.valueOf(pk.toString()))});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /** Objects holding the fields named (and their id); {@code *} names all. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = ORM.create().getDataEntityType(entity);
        String columns = "*".equals(fields) ? fields : "id," + fields;
        List<String> properties = "*".equals(fields) ? type.getProperties() : Arrays.asList(QFilter.column(columns).split("\\s*,\\s*"));
        List<DynamicObject> found = new ArrayList<>();
        try (DataSet rows = DataSet.query(entity, columns, filters, orderBy)) {
            for (Row row : rows) {
                DynamicObject object = new DynamicObject(type);
                for (String property : properties) {
                    object.set(property, row.get(property));
                }
                found.add(object);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }
}
