// Stand-in of the platform: saves data objects to their entity's table.
package kd.bos.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class BusinessDataWriter {

    /** Inserts an object without id under a new id; updates only the properties that an object with id holds. */
    public static void save(DynamicObjectType type, Object[] objects) {
        for (Object o : objects) {
            DynamicObject object = (DynamicObject) o;
            boolean insert = object.getLong("id") == 0;
            if (insert) {
                object.set("id", DB.nextId());
            }
            List<String> columns = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            for (Map.Entry<String, Object> e : object.values().entrySet()) {
                if (insert || !"id".equals(e.getKey())) {
                    columns.add(e.getKey() + (insert ? "" : " = ?"));
                    params.add(e.getValue());
                }
            }
            if (insert) {
                DB.update("insert into " + type.getName() + " (" + String.join(", ", columns) + ") values ("
                        + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", params);
            } else if (!columns.isEmpty()) {
                params.add(object.get("id"));
                DB.update("update " + type.getName() + " set " + String.join(", ", columns) + " where id = ?", params);
            }
        }
    }
}
