// Stand-in for the host platform: listens to the cell clicks of an entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {

	void cellClick(CellClickEvent evt);

	default void cellDoubleClick(CellClickEvent evt) {
	}
}
