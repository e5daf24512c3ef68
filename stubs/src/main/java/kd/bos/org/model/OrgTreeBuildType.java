// Stand-in for the Kingdee Cosmic platform: how an org tree is built.
package kd.bos.org.model;

public enum OrgTreeBuildType {
    FILL_HIDDEN_PARENT_ALL
}
