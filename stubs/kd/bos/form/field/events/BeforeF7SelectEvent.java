// Stand-in for the host platform: fired before a lookup list opens; a cancel keeps it shut. The list shows the
// records that pass the show parameter's filters and the custom filters added here.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.CancelEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends CancelEvent {

	private static final long serialVersionUID = 1L;

	private final DynamicProperty property;
	private final int row;
	private final ListShowParameter formShowParameter;
	private final List<QFilter> customQFilters = new ArrayList<>();

	public BeforeF7SelectEvent(Object source, DynamicProperty property, int row, ListShowParameter formShowParameter) {
		super(source);
		this.property = property;
		this.row = row;
		this.formShowParameter = formShowParameter;
	}

	public DynamicProperty getProperty() {
		return property;
	}

	public int getRow() {
		return row;
	}

	public ListShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public void addCustomQFilter(QFilter filter) {
		customQFilters.add(filter);
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}
}
