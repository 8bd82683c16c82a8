// Stand-in for the host platform: told when an entry grid binds its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

	void entryGridBindData(EntryGridBindDataEvent e);
}
