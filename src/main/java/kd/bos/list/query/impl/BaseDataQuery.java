package kd.bos.list.query.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Reads the id, number and name of basedata records.
 */
public class BaseDataQuery {
	/** The property of tree basedata that holds the names of the node's ancestors and its own. */
	private static final String FULL_NAME = "fullname";

	/**
	 * The records of the type that match all filters (null filters are skipped). For tree basedata
	 * the name is the node's full name when the type has one.
	 */
	public static List<BaseData> queryBaseDataByFilter(BasedataEntityType dt, QFilter[] filters, boolean isTree) {
		// Null filters are left out before the array goes to the reader.
		List<QFilter> given = new ArrayList<>();
		for (QFilter filter : filters) {
			if (filter != null) {
				given.add(filter);
			}
		}
		// The full name is used only for tree basedata whose type has that property; otherwise the
		// type's name property.
		String nameProp = isTree && dt.getProperties().containsKey(FULL_NAME) ? FULL_NAME : dt.getNameProperty();
		Map<Object, DynamicObject> rows = BusinessDataReader.loadFromCache(dt.getName(), given.toArray(new QFilter[0]));
		// One result per row read, in the order of the reader's map.
		List<BaseData> result = new ArrayList<>(rows.size());
		for (DynamicObject row : rows.values()) {
			result.add(new BaseData(row.getPkValue(), text(row.get(dt.getNumberProperty())), text(row.get(nameProp))));
		}
		return result;
	}

	/**
	 * A locale value gives its getLocaleValue text, any other value its toString; null stays null.
	 */
	private static String text(Object value) {
		if (value instanceof ILocaleString) {
			return ((ILocaleString) value).getLocaleValue();
		}
		return value == null ? null : value.toString();
	}
}
