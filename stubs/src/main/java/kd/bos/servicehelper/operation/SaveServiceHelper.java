// Stand-in for the Kingdee Cosmic platform: saves objects into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Gives new objects (and entry rows) ids, stores copies and returns the objects themselves. */
    public static Object[] save(DynamicObject[] dataEntities) {
        Store.put(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        Store.put(dataEntity);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        Store.put(dataEntities);
        return new OperationResult();
    }
}
