// Stand-in for the Kingdee Cosmic platform: an attachment was marked.
package kd.bos.form.control.events;

public class AttachmentMarkEvent {
}
