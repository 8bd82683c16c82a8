// Stand-in for the host platform: a grid of filter conditions on an entity's columns. Its columns come from the
// entity's metadata: each header field, a reference field by its number and name.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormView;
import kd.bos.host.Metadata;

public class FilterGrid extends Control {

	private final FilterGridState state = new FilterGridState();
	private List<Map<String, Object>> filterColumns = new ArrayList<>();

	public void setEntityNumber(String entityNumber) {
		filterColumns = new ArrayList<>();
		for (DynamicProperty property : Metadata.load(entityNumber).type.getProperties()) {
			if (property instanceof EntryProp || "id".equals(property.getName())) {
				continue;
			}
			if (property.getBaseEntityId() == null) {
				filterColumns.add(column(property.getName()));
			} else {
				filterColumns.add(column(property.getName() + ".number"));
				filterColumns.add(column(property.getName() + ".name"));
			}
		}
		print("entity " + entityNumber);
	}

	private static Map<String, Object> column(String fieldName) {
		Map<String, Object> column = new LinkedHashMap<>();
		column.put("fieldName", fieldName);
		return column;
	}

	public List<Map<String, Object>> getFilterColumns() {
		return filterColumns;
	}

	public void setFilterColumns(List<Map<String, Object>> filterColumns) {
		this.filterColumns = filterColumns;
		print("columns " + filterColumns.stream().map(c -> String.valueOf(c.get("fieldName")))
				.collect(Collectors.joining(", ")));
	}

	public FilterGridState getFilterGridState() {
		return state;
	}

	/** Shows this condition in the grid. */
	public void SetValue(FilterCondition condition) {
		state.condition = condition == null ? new FilterCondition() : condition;
		print("condition " + JSON.toJSONString(state.condition.getFilterRow()));
	}

	private void print(String line) {
		((FormView) getView()).print("filter grid " + getKey() + ": " + line);
	}

	/** What the user has set in the grid. */
	public static class FilterGridState {

		private FilterCondition condition = new FilterCondition();

		public FilterCondition getFilterCondition() {
			return condition;
		}
	}
}
