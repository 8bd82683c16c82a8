// Stand-in for the host platform: fired before an imported bill's source data fills a new bill; a cancel refuses it.
package kd.bos.entity.datamodel.events;

import java.util.Map;

import kd.bos.host.ImportEvent;

public class BeforeImportDataEventArgs extends ImportEvent {

	private static final long serialVersionUID = 1L;

	public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
		super(source, sourceData);
	}
}
