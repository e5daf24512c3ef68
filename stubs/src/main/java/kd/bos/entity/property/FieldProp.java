// Stand-in for the Kingdee Cosmic platform: a property of an entity type (name, kind, default, conversion of set values).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Values;

public class FieldProp {
    private final String name;
    private final String type;
    private final String refEntity;

    /**
     * @param type text, largetext, int, long, date, boolean, ref, entry, or null for a raw value kept as given
     * @param refEntity the referenced entity of a ref
     */
    public FieldProp(String name, String type, String refEntity) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The companion field kept in step with this one (a large text and its {@code _tag}), or null. */
    public String getTwin() {
        if (!"largetext".equals(type)) return null;
        return name.endsWith("_tag") ? name.substring(0, name.length() - 4) : name + "_tag";
    }

    public Object defaultValue() {
        return convert(null);
    }

    /** The value as this property keeps it: text never null, numbers 0 when empty, dates as Timestamps, a ref as its object or id. */
    public Object convert(Object v) {
        if (type == null) return v;
        switch (type) {
            case "text":
            case "largetext":
                return v == null ? "" : Values.toText(v);
            case "int":
                return (int) Values.toLong(v);
            case "long":
                return Values.toLong(v);
            case "date":
                return Values.toDate(v);
            case "boolean":
                return Values.toBool(v);
            case "ref":
                if (v instanceof DynamicObject) return v;
                return Values.toLong(v) == 0 ? null : Values.toLong(v);
            default:
                throw new IllegalStateException(name + ": no conversion for " + type);
        }
    }
}
