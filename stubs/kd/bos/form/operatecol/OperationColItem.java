// Stand-in for the host platform: an item of an operation column on one row; a locked item cannot be clicked.
package kd.bos.form.operatecol;

public class OperationColItem {

	private boolean locked;

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
