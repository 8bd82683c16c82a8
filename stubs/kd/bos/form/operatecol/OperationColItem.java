// Stand-in for the host platform: an item of an operation column on one row; a locked item cannot be clicked.
package kd.bos.form.operatecol;

public class OperationColItem {

	private String operationKey;
	private boolean locked;

	public String getOperationKey() {
		return operationKey;
	}

	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
