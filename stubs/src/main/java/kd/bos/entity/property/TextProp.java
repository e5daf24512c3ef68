// Stand-in for the Kingdee Cosmic platform: a text property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name, String type) {
        super(name, type, null);
    }

    public void setMustInput(boolean mustInput) {
    }
}
