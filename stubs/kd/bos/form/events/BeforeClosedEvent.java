// Stand-in for the host platform: fired before a form closes; a cancel keeps it open.
package kd.bos.form.events;

import kd.bos.host.CancelEvent;

public class BeforeClosedEvent extends CancelEvent {

	private static final long serialVersionUID = 1L;

	private boolean checkDataChange = true;

	public BeforeClosedEvent(Object source) {
		super(source);
	}

	/** Fields with no database column are not to count as unsaved changes; the stand-in asks about none. */
	public void setSkipNoField(boolean skipNoField) {
	}

	/** Whether closing asks about unsaved changes (for the host). */
	public boolean isCheckDataChange() {
		return checkDataChange;
	}

	public void setCheckDataChange(boolean checkDataChange) {
		this.checkDataChange = checkDataChange;
	}
}
