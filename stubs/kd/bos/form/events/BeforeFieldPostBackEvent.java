// Stand-in for the host platform: fired when the user has typed a value into a field, before the value reaches
// the model; a cancel discards it. The source is the field's edit control.
package kd.bos.form.events;

import kd.bos.host.CancelEvent;

public class BeforeFieldPostBackEvent extends CancelEvent {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final Object value;
	private final int rowIndex;

	public BeforeFieldPostBackEvent(Object source, String key, Object value, int rowIndex) {
		super(source);
		this.key = key;
		this.value = value;
		this.rowIndex = rowIndex;
	}

	public String getKey() {
		return key;
	}

	/** The value as typed. */
	public Object getValue() {
		return value;
	}

	/** The row of an entry field, -1 for a header field. */
	public int getRowIndex() {
		return rowIndex;
	}
}
