// Stand-in for the host platform: the host's base of the import events: one imported bill's source data, and the
// messages (by sheet row) that refuse it when the event is cancelled.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportEvent extends CancelEvent {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> sourceData;
	private final Map<Integer, List<String>> cancelMessages = new TreeMap<>();

	public ImportEvent(Object source, Map<String, Object> sourceData) {
		super(source);
		this.sourceData = sourceData;
	}

	/** The bill as imported: header values, entries as lists of rows; the fill reads what the plug-ins leave. */
	public Map<String, Object> getSourceData() {
		return sourceData;
	}

	/** The messages about a sheet row (index: the sheet, one here), after those given before for that row. */
	public void setCancelMessages(int index, int row, List<String> messages) {
		cancelMessages.computeIfAbsent(row, key -> new ArrayList<>()).addAll(messages);
	}

	/** The messages by row (for the host). */
	public Map<Integer, List<String>> getCancelMessages() {
		return cancelMessages;
	}
}
