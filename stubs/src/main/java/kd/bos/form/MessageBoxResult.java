// Stand-in for the Kingdee Cosmic platform: the answer to a message box (OK is Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
