// Stand-in of the platform: reads a data object of the binder's type from JSON.
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;

public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** Fields that name no property are skipped; a referenced object is kept as its id. */
    public Object deserializeFromString(String json, Object option) {
        try {
            DynamicObject object = new DynamicObject(binder.getType());
            for (Iterator<Map.Entry<String, JsonNode>> it = SerializationUtils.MAPPER.readTree(json).fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                String property = binder.property(field.getKey());
                JsonNode value = field.getValue().isObject() ? field.getValue().get("id") : field.getValue();
                if (property != null) {
                    object.set(property, value == null ? null : SerializationUtils.MAPPER.treeToValue(value, Object.class));
                }
            }
            return object;
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
