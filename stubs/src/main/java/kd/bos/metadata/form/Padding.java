// Stand-in for the Kingdee Cosmic platform: the padding of a control in form metadata, four sides like a border's.
package kd.bos.metadata.form;

public class Padding extends Border {
}
