// Stand-in for the host platform: flat queries over the store (see kd.bos.host.Query).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	private QueryServiceHelper() {
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return Query.rows(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return Query.rows(entityName, selectFields, filters, orderBys, -1);
	}

	/** The rows as a data set, its columns named as the select fields' aliases. */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		List<String> columns = Query.fields(selectFields).stream().map(field -> field[1]).collect(Collectors.toList());
		List<Object[]> values = new ArrayList<>();
		for (DynamicObject row : Query.rows(entityName, selectFields, filters, orderBys, -1)) {
			values.add(columns.stream().map(row::get).toArray());
		}
		return new DataSet(columns, values);
	}

	/** Whether a record passes; filters on an entry's fields hold on one row of it. */
	public static boolean exists(String entityName, QFilter[] filters) {
		return !Query.rows(entityName, "id", filters, null, 1).isEmpty();
	}
}
