// Stand-in for the Kingdee Cosmic platform: the type of a data entity: its name and properties (id first).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;

public class DataEntityType {
    private final String name;
    private final Map<String, FieldProp> properties = new LinkedHashMap<>();

    public DataEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Properties by name, in order; the first is {@code id}. */
    public Map<String, FieldProp> getProperties() {
        return properties;
    }
}
