// Stand-in for the Kingdee Cosmic platform: the query of an org tree; only the root id is used here.
package kd.bos.org.model;

public class OrgTreeParam {
    private Long id;

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setOrgViewNumber(String orgViewNumber) {
    }
}
