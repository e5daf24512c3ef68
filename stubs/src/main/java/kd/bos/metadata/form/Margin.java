// Stand-in for the Kingdee Cosmic platform: the margin of a control in form metadata.
package kd.bos.metadata.form;

public class Margin {
    private String left;

    public void setLeft(String left) {
        this.left = left;
    }
}
