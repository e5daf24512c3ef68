// Stand-in for the Kingdee Cosmic platform: the type of an entity's main object.
package kd.bos.entity;

public class MainEntityType extends DataEntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's table name. */
    public String getAlias() {
        return "t_" + getName();
    }
}
