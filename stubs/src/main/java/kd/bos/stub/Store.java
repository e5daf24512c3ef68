// Stand-in for the Kingdee Cosmic platform: the in-memory data, file, temp-file and attachment store, and its host entry points.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Objects are kept per entity as copies whose references are ids; loading gives copies whose references are the
 * referenced objects again.
 */
public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    /** file-service path -> bytes. */
    public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** "configKey|id" -> bytes of a temp file. */
    public static final Map<String, byte[]> TEMP_FILES = new ConcurrentHashMap<>();
    /** "formId|pk|attachKey" -> attachment maps. */
    public static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new ConcurrentHashMap<>();

    private Store() {
    }

    /** Host: forgets all objects, files, temp files and attachments. */
    public static synchronized void clear() {
        TABLES.clear();
        FILES.clear();
        TEMP_FILES.clear();
        ATTACHMENTS.clear();
    }

    /**
     * Host (and SaveServiceHelper): stores copies of the objects under their type's name, replacing one with the same
     * id. An object or entry row with id 0 gets a new id first (a row with seq 0 its position), on the object itself.
     */
    public static synchronized void put(DynamicObject... objects) {
        for (DynamicObject o : objects) {
            assignIds(o);
            TABLES.computeIfAbsent(o.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(o.getLong("id"), copy(o, (p, v) -> Values.id(v)));
        }
    }

    /** Host: stores a new object of the entity with these key/value pairs and returns it (with its id). */
    public static DynamicObject put(String entity, Object... keyValues) {
        DynamicObject o = new DynamicObject(Metadata.entityType(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            o.set((String) keyValues[i], keyValues[i + 1]);
        }
        put(o);
        return o;
    }

    /** The stored objects of an entity matching all filters (null filters skipped), as stored: not to be changed. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : TABLES.getOrDefault(entity, Map.of()).values()) {
            boolean ok = true;
            for (int i = 0; ok && filters != null && i < filters.length; i++) ok = filters[i] == null || filters[i].test(o);
            if (ok) out.add(o);
        }
        return out;
    }

    /** The stored object of an entity with this id, or null. */
    public static synchronized DynamicObject find(String entity, long id) {
        return TABLES.getOrDefault(entity, Map.of()).get(id);
    }

    /** A loaded copy of a stored object: references become the referenced objects (whose own references stay ids). */
    public static DynamicObject load(DynamicObject stored) {
        return copy(stored, (p, v) -> {
            DynamicObject ref = v == null ? null : find(p.getRefEntity(), Values.toLong(v));
            return ref == null ? null : copy(ref, (q, w) -> w);
        });
    }

    private static DynamicObject copy(DynamicObject o, BiFunction<FieldProp, Object, Object> ref) {
        DynamicObject c = new DynamicObject(o.getDataEntityType());
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            FieldProp p = o.getDataEntityType().getProperties().get(e.getKey());
            Object v = e.getValue();
            if (p instanceof EntryProp entry) {
                DynamicObjectCollection rows = new DynamicObjectCollection(entry.getItemType());
                for (DynamicObject row : (DynamicObjectCollection) v) rows.add(copy(row, ref));
                v = rows;
            } else if (p != null && p.getRefEntity() != null) {
                v = ref.apply(p, v);
            }
            c.set(e.getKey(), v);
        }
        return c;
    }

    private static void assignIds(DynamicObject o) {
        if (o.getLong("id") == 0) o.set("id", ID.genLongId());
        for (FieldProp p : o.getDataEntityType().getProperties().values()) {
            if (!(p instanceof EntryProp)) continue;
            DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getLong("seq") == 0) rows.get(i).set("seq", i + 1);
                assignIds(rows.get(i));
            }
        }
    }

    /**
     * Host: the bytes behind a file-service path, an attachment url (its {@code file=} part) or a temp-file url; null
     * when there are none.
     */
    public static byte[] readFile(String pathOrUrl) {
        if (pathOrUrl == null) return null;
        Map<String, String> query = query(pathOrUrl);
        if (query.containsKey("configKey") && query.containsKey("id")) return TEMP_FILES.get(query.get("configKey") + "|" + query.get("id"));
        int file = pathOrUrl.indexOf("&file=");
        return FILES.get(file < 0 ? pathOrUrl : pathOrUrl.substring(file + 6));
    }

    private static Map<String, String> query(String url) {
        Map<String, String> out = new LinkedHashMap<>();
        int q = url.indexOf('?');
        if (q < 0) return out;
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return out;
    }
}
