// Stand-in for the Kingdee Cosmic platform: a label.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Label extends Control {
    private String text;

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void addClickListener(ClickListener listener) {
        getClickListeners().add(listener);
    }
}
