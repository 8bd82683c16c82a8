// Stand-in for the host platform: fired after an imported bill filled the model, before it is saved; a cancel
// refuses it.
package kd.bos.entity.datamodel.events;

import java.util.Map;

import kd.bos.host.ImportEvent;

public class ImportDataEventArgs extends ImportEvent {

	private static final long serialVersionUID = 1L;

	public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
		super(source, sourceData);
	}
}
