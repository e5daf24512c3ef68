// Stand-in for the Kingdee Cosmic platform: a multi-language text; here one text, shown by toString.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
