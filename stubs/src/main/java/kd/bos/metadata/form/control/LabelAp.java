// Stand-in for the Kingdee Cosmic platform: the metadata of a label added at run time.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

public class LabelAp {
    private final Map<String, Object> meta = new LinkedHashMap<>();

    public void setId(String id) {
        meta.put("id", id);
    }

    public void setKey(String key) {
        meta.put("key", key);
    }

    public void setName(LocaleString name) {
        meta.put("name", name);
    }

    public void setParentId(String parentId) {
        meta.put("parentId", parentId);
    }

    public Style getStyle() {
        return (Style) meta.get("style");
    }

    public void setStyle(Style style) {
        meta.put("style", style);
    }

    public void setForeColor(String color) {
        meta.put("foreColor", color);
    }

    public void setBackColor(String color) {
        meta.put("backColor", color);
    }

    public void setRadius(String radius) {
        meta.put("radius", radius);
    }

    public void setFontSize(int size) {
        meta.put("fontSize", size);
    }

    /** The control as a map: type "Label" plus every property set. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", "Label");
        control.putAll(meta);
        return control;
    }
}
