// Stand-in for the Kingdee Cosmic platform: the edit of a large text field and its tag twin.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class LargeTextOtherEdit extends TextEdit {
    public LargeTextOtherEdit(String key, IFormView view) {
        super(key, view);
    }

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
