// Stand-in for the Kingdee Cosmic platform: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
