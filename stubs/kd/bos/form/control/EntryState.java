// Stand-in for the host platform: the state of an entry grid in the client.
package kd.bos.form.control;

public class EntryState {

	private final int focusRow;

	public EntryState(int focusRow) {
		this.focusRow = focusRow;
	}

	/** The row that has the focus, -1 for none. */
	public int getFocusRow() {
		return focusRow;
	}
}
