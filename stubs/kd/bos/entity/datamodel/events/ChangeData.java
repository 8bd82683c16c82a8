// Stand-in for the host platform: one changed value of a field.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

	private final int rowIndex;
	private final Object oldValue;
	private final Object newValue;
	private final DynamicObject dataEntity;

	/** A change of a value of this data object (the header or the entry row). */
	public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
		this.dataEntity = dataEntity;
		this.rowIndex = rowIndex;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	private int parentRowIndex = -1;

	/** For a sub-entry field, the row of the parent entry; else -1. */
	public int getParentRowIndex() {
		return parentRowIndex;
	}

	public void setParentRowIndex(int parentRowIndex) {
		this.parentRowIndex = parentRowIndex;
	}
}
