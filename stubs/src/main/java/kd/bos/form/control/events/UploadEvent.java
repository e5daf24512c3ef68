// Stand-in for the Kingdee Cosmic platform: files were uploaded to an attachment panel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /** One map per file (keys such as name, url, uid, size). */
    public Object[] getUrls() {
        return urls;
    }
}
