// Stand-in of the platform: ties JSON to an entity type's properties.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    private final DynamicObjectType type;
    private boolean ignoreCase;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /** The type's property that a JSON name stands for, or null. */
    String property(String jsonName) {
        for (String property : type.getProperties()) {
            if (ignoreCase ? property.equalsIgnoreCase(jsonName) : property.equals(jsonName)) {
                return property;
            }
        }
        return null;
    }

    DynamicObjectType getType() {
        return type;
    }
}
