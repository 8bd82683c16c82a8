// Stand-in for the host platform: the row-split operation of an entry (operation type
// "entryrowsplit:<entry>:<IEntryRowOpFormPlugin class>"): the selected row is copied into a new row after it, then
// the plug-in works out the quantities of both rows; its business error fails the operation.
package kd.bos.host;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.control.EntryGrid;

final class EntryRowSplit {

	private EntryRowSplit() {
	}

	static void run(FormView view, String spec, OperationResult result) {
		String[] parts = spec.split(":");
		String entry = parts[1];
		int[] selected = ((EntryGrid) view.getControl(entry)).getSelectRows();
		if (selected.length != 1) {
			result.setSuccess(false);
			result.setMessage("select one row of " + entry);
			return;
		}
		int source = selected[0];
		DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
		DynamicObject copy = new DynamicObject(rows.getDynamicObjectType());
		for (Map.Entry<String, Object> value : rows.get(source).getDataStorage().entrySet()) {
			if (!"id".equals(value.getKey())) {
				copy.set(value.getKey(), value.getValue());
			}
		}
		rows.add(source + 1, copy);
		view.getModel().updateEntryCache(rows);
		view.print("split row " + source + " of " + entry + " into rows " + source + "," + (source + 1));
		try {
			IEntryRowOpFormPlugin plugin = (IEntryRowOpFormPlugin) Class.forName(parts[2]).getDeclaredConstructor()
					.newInstance();
			plugin.calQtyTypeFields(new EntryRowOpArgs(view, entry, source, Collections.singletonList(source + 1)));
		} catch (KDBizException e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(spec + ": " + e, e);
		}
	}
}
