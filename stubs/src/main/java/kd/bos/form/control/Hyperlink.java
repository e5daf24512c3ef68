// Stand-in for the Kingdee Cosmic platform: a hyperlink.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Hyperlink extends Control {
    private String url;

    public Hyperlink(String key, IFormView view) {
        super(key, view);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
