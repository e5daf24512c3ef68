// Stand-in for the Kingdee Cosmic platform: the type of a data entity: its name and properties (id first).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;

public class DataEntityType {
    private final String name;
    private final boolean open;
    private final Map<String, FieldProp> properties = new LinkedHashMap<>();

    /** @param open an open type (an entity without metadata) takes any property that is set */
    public DataEntityType(String name, boolean open) {
        this.name = name;
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    /** Properties by name, in order; the first is {@code id}. */
    public Map<String, FieldProp> getProperties() {
        return properties;
    }
}
