// Stand-in for the Kingdee Cosmic platform: a container holding controls added at run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Map<String, Object>> controls = new ArrayList<>();

    public Container(String key, IFormView view) {
        super(key, view);
    }

    public void addControls(List<Map<String, Object>> items) {
        controls.addAll(items);
    }

    public void deleteControls(String... keys) {
        controls.removeIf(c -> Arrays.asList(keys).contains(c.get("key")));
    }

    /** The controls added at run time, as created by their metadata. */
    public List<Map<String, Object>> getControls() {
        return controls;
    }
}
