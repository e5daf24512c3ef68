// Stand-in for the Kingdee Cosmic platform: a link shown in a confirm box.
package kd.bos.form;

public class MessageBoxLink {
}
