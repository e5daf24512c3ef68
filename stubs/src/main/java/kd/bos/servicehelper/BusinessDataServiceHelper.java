// Stand-in for the Kingdee Cosmic platform: loads whole objects (references resolved, entries included) from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The object with this id (a Long, or its text), or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject stored = Store.find(entityName, Values.toLong(pk));
        return stored == null ? null : Store.load(stored);
    }

    /** The first object matching the filters, or null. All fields are loaded whatever {@code fields} lists. */
    public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, fields, filters);
        return found.length == 0 ? null : found[0];
    }

    /** The objects matching the filters (null entries skipped); empty when none. */
    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return Store.select(entityName, filters).stream().map(Store::load).toArray(DynamicObject[]::new);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.entityType(entityName));
    }
}
