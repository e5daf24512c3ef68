// Stand-in for the Kingdee Cosmic platform: listens to uploads on an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent evt);

    void afterUpload(UploadEvent evt);

    void remove(UploadEvent evt);
}
