// Stand-in for the host platform: the list control of a list form, showing the entity's records from the store.
package kd.bos.list;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Shows the records of the view's entity from the in-memory store; refresh only prints the row
 * count, and getSelectedRowDatas reads each selected row's record again by its primary key.
 */
public class BillList extends Control {

	private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

	private FormView view() {
		return (FormView) getView();
	}

	public void refresh() {
		view().print(getKey() + " refreshed: " + view().listRows().size() + " rows");
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	/** The list's columns: the entity's header fields. */
	public List<String> getListFields() {
		return view().meta.type.getProperties().stream().filter(p -> !(p instanceof EntryProp))
				.map(p -> p.getName()).filter(name -> !"id".equals(name)).collect(Collectors.toList());
	}

	public QueryResult getSelectedRowDatas(List<String> listFields, ListSelectedRowCollection rows) {
		List<Object> pks = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
		DynamicObjectCollection rowDatas = new DynamicObjectCollection(null, null);
		for (DynamicObject record : Store.current().query(view().meta.id, new QFilter("id", "in", pks))) {
			DynamicObject rowData = rowDatas.addNew();
			rowData.set("id", record.getPkValue());
			listFields.forEach(field -> rowData.set(field, record.get(field)));
		}
		return new QueryResult(rowDatas);
	}
}
