// Stand-in for the Kingdee Cosmic platform: queries giving flat rows of the selected fields (a reference as its id).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.DataEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    /** One row per matching object with the listed fields and always {@code id}. A field the entity doesn't have throws. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DataEntityType source = Metadata.entityType(entity);
        List<String> keys = new ArrayList<>(List.of("id"));
        for (String f : fields.split(",")) keys.add(f.trim());
        DataEntityType rowType = new DataEntityType(entity);
        for (String key : keys) {
            if (!key.isEmpty()) rowType.getProperties().put(key, new FieldProp(key, flatType(source, key), null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject o : Store.select(entity, filters)) {
            DynamicObject row = rows.addNew();
            for (String key : rowType.getProperties().keySet()) row.set(key, o.get(key));
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.select(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.find(entity, Values.toLong(pk)) != null;
    }

    /** The kind a path's value has in a flat row: a reference is a long id; unknown in an open type is kept raw. */
    private static String flatType(DataEntityType type, String key) {
        FieldProp p = type.getProperties().get(key);
        if (p == null) throw new IllegalArgumentException("No field " + key + " in " + type.getName());
        return p.getRefEntity() != null ? "long" : "largetext".equals(p.getType()) ? "text" : "entry".equals(p.getType()) ? null : p.getType();
    }
}
