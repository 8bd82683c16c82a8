// Stand-in for the host platform: a filter that really filters data objects; dotted properties go through
// references and entries (true when any row matches); and/or change the receiver.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Evaluates filters in memory against data objects. test walks the dotted property through
 * references and collections and gathers every value it reaches, where a record gives its id and a
 * dead end gives null. It passes if any of those values matches the compare, then folds in the
 * nested filters left to right with no precedence, so a.and(b).or(c) means (a and b) or c. and and
 * or add to the receiver and return it. Values compare as numbers when both parse as decimals, so
 * "5" equals 5L, and like turns % and _ into regex wildcards.
 */
public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> nests = new ArrayList<>();
	private final List<Boolean> nestIsAnd = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(filter);
		nestIsAnd.add(true);
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(filter);
		nestIsAnd.add(false);
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(property + " " + cp + (cp.startsWith("is") ? "" : " " + value));
		for (int i = 0; i < nests.size(); i++) {
			text.append(nestIsAnd.get(i) ? " and (" : " or (").append(nests.get(i)).append(')');
		}
		return text.toString();
	}

	/** Whether the data object passes, the nested filters taken left to right. */
	public boolean test(DynamicObject object) {
		List<Object> found = new ArrayList<>();
		if (property.matches("-?\\d+")) {
			// a number literal as the property, as in "1 != 1"
			found.add(property);
		} else {
			collect(object, property.split("\\."), 0, found);
		}
		boolean result = found.stream().anyMatch(this::matches);
		for (int i = 0; i < nests.size(); i++) {
			result = nestIsAnd.get(i) ? result && nests.get(i).test(object) : result || nests.get(i).test(object);
		}
		return result;
	}

	/** Adds the properties this filter and its nested ones test (for the host). */
	public void collectProperties(List<String> properties) {
		properties.add(property);
		nests.forEach(nest -> nest.collectProperties(properties));
	}

	public static boolean testAll(DynamicObject object, QFilter... filters) {
		return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(object));
	}

	private static void collect(Object current, String[] path, int index, List<Object> found) {
		if (current instanceof Collection) {
			for (Object row : (Collection<?>) current) {
				collect(row, path, index, found);
			}
		} else if (index == path.length) {
			found.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
		} else if (current instanceof DynamicObject) {
			collect(((DynamicObject) current).get(path[index]), path, index + 1, found);
		} else {
			found.add(null);
		}
	}

	private boolean matches(Object left) {
		switch (cp) {
			case "is null":
				return left == null || "".equals(left);
			case "is not null":
				return !(left == null || "".equals(left));
			case "=":
				return same(left, value);
			case "!=":
			case "<>":
				return !same(left, value);
			case ">":
				return compare(left, value) > 0;
			case ">=":
				return compare(left, value) >= 0;
			case "<":
				return compare(left, value) < 0;
			case "<=":
				return compare(left, value) <= 0;
			case "in":
				return values().stream().anyMatch(v -> same(left, v));
			case "not in":
				return values().stream().noneMatch(v -> same(left, v));
			case "like":
				return like(left);
			case "not like":
				return !like(left);
			default:
				throw new IllegalArgumentException("QFilter: unknown compare " + cp);
		}
	}

	private List<Object> values() {
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
	}

	private boolean like(Object left) {
		String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
		return left != null && left.toString().matches(regex);
	}

	private static boolean same(Object left, Object right) {
		if (left == null || right == null) {
			return left == right;
		}
		if (left instanceof Boolean || right instanceof Boolean) {
			return flag(left) == flag(right);
		}
		BigDecimal l = number(left);
		BigDecimal r = number(right);
		return l != null && r != null ? l.compareTo(r) == 0 : left.toString().equals(right.toString());
	}

	/** A flag as the database keeps it: "1" (or true) is set. */
	private static boolean flag(Object value) {
		return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object left, Object right) {
		if (left == null || right == null) {
			return left == right ? 0 : left == null ? -1 : 1;
		}
		BigDecimal l = number(left);
		BigDecimal r = number(right);
		if (l != null && r != null) {
			return l.compareTo(r);
		}
		if (left instanceof Date || right instanceof Date) {
			return date(left).compareTo(date(right));
		}
		return left instanceof Comparable && left.getClass() == right.getClass()
				? ((Comparable) left).compareTo(right) : left.toString().compareTo(right.toString());
	}

	private static BigDecimal number(Object value) {
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
			return new BigDecimal((String) value);
		}
		return null;
	}

	/** A date, or the date a text "yyyy-MM-dd[ HH:mm:ss]" gives (schemaless data holds dates as text). */
	private static Date date(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		return DynamicProperty.date(value.toString().trim());
	}
}
