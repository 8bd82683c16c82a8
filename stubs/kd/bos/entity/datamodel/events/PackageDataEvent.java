// Stand-in for the host platform: fired for each cell as the rows of an entry grid are rendered; the listener may
// change the value shown (for an operation column, its items).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient DynamicObject rowData;
	private final transient Object formatValue;

	public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
		super(source);
		this.rowData = rowData;
		this.formatValue = formatValue;
	}

	public DynamicObject getRowData() {
		return rowData;
	}

	public Object getFormatValue() {
		return formatValue;
	}
}
