// Stand-in for the host platform: the server side of an operation, bound to it in the form's metadata
// ("operations": {"<key>": "<class name>"}). It works on the operation's data entities and reports in its result.
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

	private OperationResult operationResult;

	public OperationResult getOperationResult() {
		return operationResult;
	}

	/** The result the operation reports (for the host). */
	public void setOperationResult(OperationResult operationResult) {
		this.operationResult = operationResult;
	}

	/** The operation's work, in its transaction. */
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}
}
