// Stand-in for the Kingdee Cosmic platform: an entry (child rows) property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, "entry", null);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }

    @Override
    public Object convert(Object v) {
        if (v == null) return new DynamicObjectCollection(itemType);
        if (v instanceof DynamicObjectCollection) return v;
        throw new IllegalArgumentException(getName() + ": not an entry collection: " + v);
    }
}
