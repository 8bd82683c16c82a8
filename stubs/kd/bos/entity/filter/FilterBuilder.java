// Stand-in for the host platform: turns a filter condition on an entity into a QFilter (rows joined by "and").
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.condition = condition;
	}

	public void buildFilter() {
		qFilter = null;
		for (SimpleFilterRow row : condition.getFilterRow()) {
			String compareType = row.getCompareType();
			if (compareType.contains("-") || compareType.startsWith("currentuser")) {
				throw new IllegalArgumentException("compare type " + compareType + " is not run by the stand-in");
			}
			List<Object> values = row.getValue();
			Object value = "in".equals(compareType) ? values : values.isEmpty() ? null : values.get(0);
			if ("like".equals(compareType) && value != null) {
				value = "%" + value + "%";
			}
			QFilter rowFilter = new QFilter(row.getFieldName(), compareType, value);
			qFilter = qFilter == null ? rowFilter : qFilter.and(rowFilter);
		}
	}

	/** The filter built; null when the condition has no rows. */
	public QFilter getQFilter() {
		return qFilter;
	}
}
