// Stand-in for the host platform: flat query rows over the store. Select fields are paths ("number",
// "entryentity.attrkey", "materialid.number") with an optional alias ("a.b c" or "a.b as c"); a path through an
// entry gives one row per entry row that passes the filters; a reference gives its id.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class Query {

	private Query() {
	}

	/** The rows of the entity's records that pass the filters, ordered by orderBy ("f [asc|desc], ..."), at most top (-1: all). */
	public static DynamicObjectCollection rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		List<String[]> fields = fields(selectFields);
		List<String> paths = new ArrayList<>();
		fields.forEach(f -> paths.add(f[0]));
		paths.addAll(paths(filters));
		DynamicObjectCollection rows = new DynamicObjectCollection(null, null);
		for (DynamicObject record : Store.current().query(entity)) {
			for (DynamicObject view : expand(record, entries(record, paths))) {
				if (QFilter.testAll(view, filters)) {
					DynamicObject row = rows.addNew();
					fields.forEach(f -> row.set(f[1], value(view, f[0])));
				}
			}
		}
		sort(rows, orderBy);
		while (top >= 0 && rows.size() > top) {
			rows.remove(rows.size() - 1);
		}
		return rows;
	}

	/** Whether the record passes the filters: those on the fields of an entry hold on one and the same row of it. */
	public static boolean passes(DynamicObject record, QFilter... filters) {
		return expand(record, entries(record, paths(filters))).stream().anyMatch(view -> QFilter.testAll(view, filters));
	}

	/** The properties the filters test. */
	private static List<String> paths(QFilter[] filters) {
		List<String> paths = new ArrayList<>();
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					filter.collectProperties(paths);
				}
			}
		}
		return paths;
	}

	/** The select fields: each its path and its alias (the path where it has none). */
	public static List<String[]> fields(String selectFields) {
		List<String[]> fields = new ArrayList<>();
		for (String field : selectFields.split(",")) {
			String[] words = field.trim().split("\\s+");
			if (!words[0].isEmpty()) {
				fields.add(new String[] {words[0], words[words.length - 1]});
			}
		}
		return fields;
	}

	/**
	 * The entry keys that the paths go through, outermost first (the deepest chain any path takes); a first segment
	 * that the record holds rows under is an entry too, declared or not.
	 */
	private static List<String> entries(DynamicObject record, List<String> paths) {
		List<String> chain = new ArrayList<>();
		for (String path : paths) {
			List<String> found = new ArrayList<>();
			DynamicObjectType current = record.getDataEntityType();
			for (String segment : path.split("\\.")) {
				DynamicProperty property = current == null ? null : current.getProperty(segment);
				if (!(property instanceof EntryProp)) {
					if (found.isEmpty() && record.getDataStorage().get(segment) instanceof DynamicObjectCollection) {
						found.add(segment);
					}
					break;
				}
				found.add(segment);
				current = ((EntryProp) property)._collectionItemPropertyType;
			}
			if (found.size() > chain.size()) {
				chain = found;
			}
		}
		return chain;
	}

	/** One view of the record per row of the entry chain: each entry holds only that row. */
	private static List<DynamicObject> expand(DynamicObject object, List<String> chain) {
		List<DynamicObject> views = new ArrayList<>();
		if (chain.isEmpty()) {
			views.add(object);
			return views;
		}
		String entry = chain.get(0);
		DynamicObjectCollection rows = object.getDynamicObjectCollection(entry);
		if (rows.isEmpty()) {
			views.add(object);
		}
		for (DynamicObject row : rows) {
			for (DynamicObject rowView : expand(row, chain.subList(1, chain.size()))) {
				DynamicObject view = new DynamicObject(object.getDataEntityType());
				view.getDataStorage().putAll(object.getDataStorage());
				DynamicObjectCollection single = new DynamicObjectCollection(rows.getDynamicObjectType(), view);
				single.add(rowView);
				view.set(entry, single);
				views.add(view);
			}
		}
		return views;
	}

	/** The value at the path; a record gives its id. */
	public static Object value(DynamicObject object, String path) {
		Object current = object;
		for (String segment : object.getDataStorage().containsKey(path) ? new String[] {path} : path.split("\\.")) {
			if (current instanceof Collection) {
				Collection<?> rows = (Collection<?>) current;
				current = rows.isEmpty() ? null : rows.iterator().next();
			}
			if (!(current instanceof DynamicObject)) {
				return null;
			}
			current = ((DynamicObject) current).get(segment);
		}
		return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void sort(List<DynamicObject> rows, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		Comparator<DynamicObject> order = null;
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			Comparator<DynamicObject> one = Comparator.comparing(row -> (Comparable) value(row, words[0]),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
				one = one.reversed();
			}
			order = order == null ? one : order.thenComparing(one);
		}
		rows.sort(order);
	}
}
