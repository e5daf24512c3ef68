// Stand-in for the Kingdee Cosmic platform: a row context for formulas; nothing here evaluates one, so it keeps nothing.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.DataEntityType;

public class RowDataModel {
    public RowDataModel(String entityKey, DataEntityType entityType) {
    }

    public void setRowContext(DynamicObject row) {
    }
}
