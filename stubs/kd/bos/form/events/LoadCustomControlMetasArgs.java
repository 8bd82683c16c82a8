// Stand-in for the host platform: the event where plug-ins add client metadata of controls made at run time.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<Map<String, Object>> items = new ArrayList<>();

	/** The source is the show parameter of the form. */
	public LoadCustomControlMetasArgs(Object source) {
		super(source);
	}

	/** Items {"id": control key, ...}; the host merges each into its control. */
	public List<Map<String, Object>> getItems() {
		return items;
	}
}
