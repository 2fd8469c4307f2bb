package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The database of business records, reached through ServiceFactory; ORM and BusinessDataReader read from it.
 * A filter's property is a dotted path from the record through references and entries (e.g. "customer.number",
 * "entryentity.qty"); through an entry it holds when any row satisfies it.
 */
public interface BusinessDataStore {

	/**
	 * The records of the entity that satisfy every filter (none given: all records), in stored order, as data
	 * entities of the entity's type with their references and entries filled.
	 */
	List<DynamicObject> load(String entityName, QFilter[] filters);

	/**
	 * The values of the fields (header fields or paths through references; a reference gives its primary key)
	 * of the records that satisfy every filter, one row per record.
	 *
	 * @param orderBys comma-separated fields, each may be followed by "asc" or "desc"; null or blank for stored
	 *            order
	 * @param distinct whether rows equal in every field are given once
	 * @param top the most rows given; negative for all
	 */
	List<Object[]> query(String entityName, String[] fields, QFilter[] filters, String orderBys, boolean distinct,
			int top);
}
