// Stand-in for the host platform: the grid of an entry, with the rows the user selected and its column controls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.host.FormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {

	private int[] selectRows = new int[0];
	private final List<Control> items = new ArrayList<>();

	public int[] getSelectRows() {
		return selectRows;
	}

	public void selectRows(int row) {
		selectRows = new int[] {row};
	}

	/** Selects the rows (0-based), the focus on one of them. */
	public void selectRows(int[] rows, int focusRow) {
		selectRows = rows.clone();
		((FormView) getView()).print("selected rows " + getKey() + ": " + Arrays.toString(rows));
	}

	/** The edit controls of the grid's columns. */
	public List<Control> getItems() {
		return items;
	}

	public void addDataBindListener(EntryGridBindDataListener listener) {
		getListeners().add(listener);
	}

	/** The grid binds its rows: its bind-data listeners are told (for the host). */
	public void bindData() {
		EntryGridBindDataEvent event = new EntryGridBindDataEvent(this);
		getListeners().stream().filter(l -> l instanceof EntryGridBindDataListener)
				.forEach(l -> ((EntryGridBindDataListener) l).entryGridBindData(event));
	}
}
