// Stand-in for the host platform: fired when a list (re)builds its filter, after the page cache holds the
// user's filter under "customfilter".
package kd.bos.form.events;

import java.util.EventObject;

public class SetFilterEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public SetFilterEvent(Object source) {
		super(source);
	}
}
