// Stand-in for the host platform: the host's base of the events a plug-in may cancel.
package kd.bos.host;

import java.util.EventObject;

public class CancelEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean cancel;

	public CancelEvent(Object source) {
		super(source);
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCancel() {
		return cancel;
	}
}
