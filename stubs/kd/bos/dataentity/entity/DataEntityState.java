// Stand-in for the host platform: the change state of a data object: the properties a user's edits changed,
// in the order they changed, which is what makes a form count as modified; and whether it was read from (or saved
// to) the store.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

	private final List<IDataEntityProperty> bizChanged = new ArrayList<>();
	private boolean fromDatabase;

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	/** Whether the object changed under an open page (a push to it); the stand-in pushes none. */
	public boolean isPushChanged() {
		return false;
	}

	public List<IDataEntityProperty> getBizChangedProperties() {
		return bizChanged;
	}

	/** Marks the property changed (once), or no longer changed. */
	public void setBizChanged(IDataEntityProperty property) {
		if (!bizChanged.contains(property)) {
			bizChanged.add(property);
		}
	}

	public void setBizChanged(int ordinal, boolean changed) {
		if (!changed) {
			bizChanged.removeIf(p -> p.getOrdinal() == ordinal);
		}
	}

	/** false: no property counts as changed any more. */
	public void setBizChanged(boolean changed) {
		if (!changed) {
			bizChanged.clear();
		}
	}
}
