package kd.bos.orm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.service.ServiceFactory;

/**
 * Queries on business entities: the selected fields of the records that satisfy the filters, answered by the
 * business data store.
 */
public class ORM {
	private static final Logger LOG = Logger.getLogger(ORM.class.getName());

	public static ORM create() {
		return new ORM();
	}

	/**
	 * All the records that satisfy the filters, in stored order.
	 */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
	}

	/**
	 * The selected fields of the records that satisfy the filters (none: all records), as plain data entities.
	 */
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return toPlainDynamicObjectCollection(queryDataSet(entityName, entityName, selectFields, filters, orderBys, -1),
				0, -1);
	}

	/**
	 * The same as the query with the distinct option, without it.
	 */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top, null);
	}

	/**
	 * The selected fields of the records of the entity that satisfy every filter.
	 *
	 * @param algoKey names the query in the log
	 * @param selectFields comma-separated header fields or paths through references (e.g. "id,customer.number");
	 *            a reference gives its primary key
	 * @param orderBys comma-separated fields, each may be followed by "asc" or "desc"; null for stored order
	 * @param top the most rows; negative for all
	 * @param distinctable WithEntityEntryDistinctable.get() to give rows equal in every field once; null to keep
	 *            them all
	 */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top, WithEntityEntryDistinctable distinctable) {
		List<String> fields = new ArrayList<>();
		for (String field : selectFields.split(",")) {
			if (!field.trim().isEmpty()) {
				fields.add(field.trim());
			}
		}
		String[] names = fields.toArray(new String[0]);
		LOG.fine(() -> algoKey + ": select " + fields + " from " + entityName);
		List<Row> rows = new ArrayList<>();
		for (Object[] values : ServiceFactory.getService(BusinessDataStore.class).query(entityName, names, filters,
				orderBys, distinctable != null, top)) {
			rows.add(new Row(values));
		}
		return new DataSet(names, rows);
	}

	/**
	 * Reads rows of the data set into plain data entities, one property per field named as the field, and
	 * closes the data set.
	 *
	 * @param start the index of the first row taken
	 * @param limit the most rows taken; negative for all
	 */
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
		DynamicObjectType type = new DynamicObjectType("plain");
		String[] fields = ds.getFieldNames();
		for (String field : fields) {
			type.registerProperty(new DynamicSimpleProperty(field, false));
		}
		DynamicObjectCollection result = new DynamicObjectCollection(type, null);
		Iterator<Row> it = ds.iterator();
		for (int i = 0; it.hasNext() && (limit < 0 || result.size() < limit); i++) {
			Row row = it.next();
			if (i < start) {
				continue;
			}
			DynamicObject obj = new DynamicObject(type);
			for (int f = 0; f < fields.length; f++) {
				obj.set(fields[f], row.get(f));
			}
			obj.getDataEntityState().setFromDatabase(true);
			obj.getLastDirty().clear();
			result.add(obj);
		}
		ds.close();
		return result;
	}
}
