// Stand-in for the Kingdee Cosmic platform: entity and form metadata read from classpath files metadata/<id>.json.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.DataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;

/**
 * Caches, per id, the parsed JSON file and the type built from it, so each file is read once and
 * only the first type built for an id is kept. A form bound to an entity starts from that entity's
 * type, and a field of an unknown kind stops the build with an exception.
 */
public final class Metadata {
    private static final Map<String, Optional<JSONObject>> FILES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The parsed file metadata/<id>.json (keys in file order), or null when there is none. Not to be changed. */
    public static JSONObject raw(String id) {
        return FILES.computeIfAbsent(id, Metadata::read).orElse(null);
    }

    /**
     * The type of the data of an entity or form: {@code id}, then its fields and entries in file order (a form with an
     * {@code entity}: that entity's, then the form's own, under the entity's name).
     */
    public static MainEntityType entityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            type = build(id);
            TYPES.putIfAbsent(id, type);
        }
        return TYPES.get(id);
    }

    private static MainEntityType build(String id) {
        JSONObject json = raw(id);
        if (json == null) throw new IllegalArgumentException("No metadata file for " + id);
        String entity = json.getString("entity");
        MainEntityType type = new MainEntityType(entity == null ? id : entity);
        type.getProperties().put("id", new FieldProp("id", "long", null));
        if (entity != null && !entity.equals(id)) type.getProperties().putAll(entityType(entity).getProperties());
        addFields(type, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntryType item = new EntryType(key);
                item.getProperties().put("id", new FieldProp("id", "long", null));
                item.getProperties().put("seq", new FieldProp("seq", "int", null));
                addFields(item, entries.getJSONObject(key));
                type.getProperties().put(key, new EntryProp(key, item));
            }
        }
        return type;
    }

    private static void addFields(DataEntityType target, JSONObject fields) {
        if (fields == null) return;
        for (String key : fields.keySet()) {
            if ("id".equals(key)) continue;
            String spec = fields.getString(key);
            FieldProp p;
            if (spec.startsWith("ref:")) {
                p = new FieldProp(key, "ref", spec.substring(4));
            } else if ("text".equals(spec) || "largetext".equals(spec)) {
                p = new TextProp(key, spec);
            } else if (List.of("int", "long", "date", "boolean").contains(spec)) {
                p = new FieldProp(key, spec, null);
            } else {
                throw new IllegalArgumentException("Field " + key + " of " + target.getName() + ": unknown type " + spec);
            }
            target.getProperties().put(key, p);
            if (p.getTwin() != null && !fields.containsKey(p.getTwin())) target.getProperties().put(p.getTwin(), new TextProp(p.getTwin(), spec));
        }
    }

    private static Optional<JSONObject> read(String id) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Metadata.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) return Optional.empty();
            return Optional.of(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
