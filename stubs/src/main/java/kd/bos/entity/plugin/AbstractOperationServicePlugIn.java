// Stand-in for the Kingdee Cosmic platform: the base of operation plug-ins; every event is a no-op here.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    /** After the transaction is committed. */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
