// Stand-in for the Kingdee Cosmic platform: the type of an entry's rows.
package kd.bos.entity;

public class EntryType extends DataEntityType {
    public EntryType(String name) {
        super(name);
    }
}
