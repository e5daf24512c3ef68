// Stand-in for the Kingdee Cosmic platform: what a validator validates against.
package kd.bos.entity.validate;

import kd.bos.entity.DataEntityType;

public class ValidateContext {
    private final DataEntityType subEntityType;

    public ValidateContext(DataEntityType subEntityType) {
        this.subEntityType = subEntityType;
    }

    public DataEntityType getSubEntityType() {
        return subEntityType;
    }
}
