// Stand-in for the Kingdee Cosmic platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class TextEdit extends Control {
    private boolean mustInput;

    public TextEdit(String key, IFormView view) {
        super(key, view);
    }

    /** The field this control edits. */
    public FieldProp getProperty() {
        return getModel().getDataEntityType().getProperties().get(getKey());
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
