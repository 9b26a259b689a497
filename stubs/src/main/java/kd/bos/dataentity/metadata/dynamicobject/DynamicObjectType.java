// Stand-in of the platform: an entity's type: its table name and properties (columns).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

public class DynamicObjectType {

    private final String name;
    private final List<String> properties;

    public DynamicObjectType(String name, List<String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public List<String> getProperties() {
        return properties;
    }
}
