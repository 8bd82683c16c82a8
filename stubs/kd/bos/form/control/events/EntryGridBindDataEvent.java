// Stand-in for the host platform: an entry grid binds its rows (after the form's data is bound, or the entry's
// view is updated); the source is the grid.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public EntryGridBindDataEvent(Object source) {
		super(source);
	}
}
