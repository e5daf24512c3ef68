// Stand-in for the Kingdee Cosmic platform: a data object of an entity type; values are kept as their property converts them.
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.DataEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Values;

public class DynamicObject {
    private final DataEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DataEntityType type) {
        this.type = type;
        for (FieldProp p : type.getProperties().values()) values.put(p.getName(), p.defaultValue());
    }

    public DataEntityType getDataEntityType() {
        return type;
    }

    /** Stand-in: every value by property name (read only). */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public Object get(String name) {
        if (values.containsKey(name)) return values.get(name);
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    public void set(String name, Object value) {
        FieldProp p = type.getProperties().get(name);
        if (p == null) throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        Object v = p.convert(value);
        values.put(name, v);
        if (p.getTwin() != null && type.getProperties().containsKey(p.getTwin())) values.put(p.getTwin(), v);
    }

    public String getString(String name) {
        return Values.toText(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    /** The value of the property at this index (0 is the id). */
    public long getLong(int index) {
        return Values.toLong(get(type.getProperties().keySet().toArray(new String[0])[index]));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    /** The referenced object; a reference held as an id is loaded from the store. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) return (DynamicObject) v;
        FieldProp p = type.getProperties().get(name);
        if (p == null || p.getRefEntity() == null) throw new IllegalArgumentException(name + " of " + type.getName() + " is not a reference");
        return BusinessDataServiceHelper.loadSingle(v, p.getRefEntity());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
