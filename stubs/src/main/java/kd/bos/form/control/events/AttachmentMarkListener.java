// Stand-in for the Kingdee Cosmic platform: listens to marks on an attachment panel.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
    void mark(AttachmentMarkEvent evt);
}
