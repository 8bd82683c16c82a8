// Stand-in for the host platform: the rows of an entry (or of a query), a live list.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final transient DynamicObjectType itemType;
	private final transient Object parent;

	/** The parent is the data object holding the entry; a row added gets it as its parent. */
	public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	@Override
	public boolean add(DynamicObject row) {
		row.setParent(parent);
		return super.add(row);
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}

	public int getRowCount() {
		return size();
	}

	/** Appends a new row of the entry's type. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		return row;
	}
}
