// Stand-in for the host platform: the filters of a list; setFilter replaces the main filter, the QFilters list
// narrows it further.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

	private QFilter filter;
	private List<QFilter> qFilters = new ArrayList<>();

	public ListFilterParameter() {
	}

	/** The list keeps the store's order, whatever orderBy names. */
	public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
		this.qFilters = new ArrayList<>(qFilters);
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	/** The main filter and the QFilters together (for the host). */
	public List<QFilter> all() {
		List<QFilter> all = new ArrayList<>(qFilters);
		all.add(filter);
		return all;
	}
}
