// Stand-in for the Kingdee Cosmic platform: an attachment panel holding uploaded files.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public AttachmentPanel(String key, IFormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    /** The files on the panel, one live map each (name, url, ...). */
    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}
