// Stand-in for the Kingdee Cosmic platform: a list of data objects (an entry's rows or query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.DataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DataEntityType itemType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DataEntityType itemType) {
        this.itemType = itemType;
    }

    /** Appends a new row of the item type and returns it. */
    public DynamicObject addNew() {
        if (itemType == null) throw new IllegalStateException("A collection without item type can't add new rows");
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
