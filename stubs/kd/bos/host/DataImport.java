// Stand-in for the host platform: the import of bills into an open form's entity. Each bill is fastjson source
// data (header values; entries as arrays of rows, sub-entries inside their rows; a reference as an id, a number,
// or {"id": ...} / {"number": ...}). Per bill, on a new instance of the form: beforeImportData, the data filled
// into new data (with its defaults, no change events), afterImportData, then the bill saved unless an event
// cancelled it or failed. The open form prints each bill's new id, or its messages row by row.
package kd.bos.host;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.FormShowParameter;

final class DataImport {

	private DataImport() {
	}

	static void run(FormView form, JSONArray bills) {
		for (int i = 0; i < bills.size(); i++) {
			String name = "import bill " + (i + 1);
			JSONObject source = bills.getJSONObject(i);
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(form.meta.id);
			FormView view = new FormView(FormRunner.current(), form.meta, parameter, null, false);
			try {
				BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, source);
				view.fire(p -> p.beforeImportData(before));
				if (refused(form, name, before)) {
					continue;
				}
				fillNew(view, source);
				ImportDataEventArgs after = new ImportDataEventArgs(view, source);
				view.fire(p -> p.afterImportData(after));
				if (!refused(form, name, after)) {
					Store.current().save(form.meta.id, view.model.getDataEntity());
					form.print(name + ": saved " + view.model.getDataEntity().getPkValue());
				}
			} catch (RuntimeException e) {
				form.print(name + " failed: " + e.getMessage());
			}
		}
	}

	private static boolean refused(FormView form, String name, ImportEvent event) {
		for (Map.Entry<Integer, List<String>> row : event.getCancelMessages().entrySet()) {
			row.getValue().forEach(message -> form.print(name + " row " + row.getKey() + ": " + message));
		}
		if (event.isCancel() && event.getCancelMessages().isEmpty()) {
			form.print(name + ": cancelled");
		}
		return event.isCancel();
	}

	/** New data of the form with its defaults, filled with the bill's values without change events. */
	static void fillNew(FormView view, JSONObject source) {
		view.model.createNewData();
		view.meta.fillDefaults(view.model.getDataEntity());
		view.model.beginInit();
		fill(view.model, "", source, -1);
		view.model.endInit();
	}

	/** The values of a header (entry "") or of an entry row; an array is an entry (of the row) and its rows. */
	private static void fill(FormDataModel model, String entry, JSONObject values, int row) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() instanceof JSONArray) {
				if (!entry.isEmpty()) {
					model.setEntryCurrentRowIndex(entry, row);
				}
				for (Object item : (JSONArray) e.getValue()) {
					fill(model, e.getKey(), (JSONObject) item, model.createNewEntryRow(e.getKey()));
				}
			} else if (e.getValue() instanceof JSONObject) {
				JSONObject reference = (JSONObject) e.getValue();
				model.setValue(e.getKey(), reference.containsKey("id") ? reference.get("id") : reference.get("number"), row);
			} else {
				model.setValue(e.getKey(), e.getValue(), row);
			}
		}
	}
}
