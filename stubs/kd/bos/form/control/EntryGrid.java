// Stand-in for the host platform: the grid of an entry, with the rows the user selected and its column controls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.entity.report.CellStyle;
import kd.bos.host.FormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {

	private int[] selectRows = new int[0];
	private final List<Control> items = new ArrayList<>();

	public int[] getSelectRows() {
		return selectRows;
	}

	/** Selects the row, which becomes the entry's current row and the focus row. */
	public void selectRows(int row) {
		selectRows = new int[] {row};
		getView().getModel().setEntryCurrentRowIndex(getKey(), row);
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
		addListener(EntryGridBindDataListener.class, listener);
	}

	/** The grid binds its rows: its bind-data listeners are told (for the host). */
	public void bindData() {
		EntryGridBindDataEvent event = new EntryGridBindDataEvent(this);
		getListeners(EntryGridBindDataListener.class).forEach(l -> l.entryGridBindData(event));
	}

	/** The entry the grid shows (its own key). */
	public String getEntryKey() {
		return getKey();
	}

	public void addRowClickListener(RowClickEventListener listener) {
		addListener(RowClickEventListener.class, listener);
	}

	public void addCellClickListener(CellClickListener listener) {
		addListener(CellClickListener.class, listener);
	}

	/** A click on the row (also from code): it is selected, and the row-click listeners are told. */
	public void entryRowClick(int row) {
		selectRows(row);
		RowClickEvent event = new RowClickEvent(this, row);
		getListeners(RowClickEventListener.class).forEach(l -> l.entryRowClick(event));
	}

	/** A click on a cell (also from code): its row becomes the current row, and the cell-click listeners are told. */
	public void clickCell(String fieldKey, int row) {
		getView().getModel().setEntryCurrentRowIndex(getKey(), row);
		CellClickEvent event = new CellClickEvent(this, fieldKey, row);
		getListeners(CellClickListener.class).forEach(l -> l.cellClick(event));
	}

	/** The focus row is the entry's current row. */
	public EntryState getEntryState() {
		return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()));
	}

	public void addPackageDataListener(PackageDataListener listener) {
		addListener(PackageDataListener.class, listener);
	}

	/**
	 * The rows are rendered (for the host): for each row, the item of each operation column of the form goes
	 * through the package-data listeners; the items they lock are shown.
	 */
	public void packageData() {
		FormView view = (FormView) getView();
		List<PackageDataListener> packageDataListeners = getListeners(PackageDataListener.class);
		if (packageDataListeners.isEmpty()) {
			return;
		}
		DynamicObjectCollection rows = view.getModel().getEntryEntity(getKey());
		for (int i = 0; i < rows.size(); i++) {
			for (Control control : view.getControls()) {
				if (control instanceof OperationColumn) {
					OperationColItem item = new OperationColItem();
					PackageDataEvent event = new PackageDataEvent(control, rows.get(i), new ArrayList<>(Arrays.asList(item)));
					packageDataListeners.forEach(listener -> listener.packageData(event));
					if (item.isLocked()) {
						view.print("lock " + control.getKey() + " row " + i);
					}
				}
			}
		}
	}

	/** Styles cells of the grid; the view prints each cell's field, row and style. */
	public void setCellStyle(List<CellStyle> styles) {
		((FormView) getView()).print("cell style " + getKey() + ": " + styles.stream()
				.map(style -> style.getFieldKey() + "[" + style.getRow() + "] " + style.getStyles())
				.collect(Collectors.joining(", ")));
	}
}
