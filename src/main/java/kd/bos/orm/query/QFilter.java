package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * A condition of a query on an entity: a property (a dotted path through references and entries, e.g.
 * "customer.number"), a compare operator ("=", "!=", "&lt;&gt;", "&gt;", "&gt;=", "&lt;", "&lt;=", "in", "not in", "like",
 * "not like") and a value, joined to further filters with and / or. Filters travel as their serialized string.
 */
public class QFilter {
	private String property;
	private String cp;
	private Object value;
	/**
	 * Joins are kept in order; joined filters are held, not copied, so later changes to them show
	 * through.
	 */
	private List<Nest> nests = new ArrayList<>();

	private QFilter() {
	}

	/**
	 * @param cp the compare operator, case and surrounding blanks ignored
	 * @param value the value compared with; for "in" / "not in" a collection or an array
	 */
	public QFilter(String property, String cp, Object value) {
		this.property = property;
		// Normalized once: " IN " is stored as "in". A null cp throws.
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	/**
	 * Joins the filter with AND to this one, in place; the joins apply left to right.
	 */
	public QFilter and(QFilter filter) {
		// Changes this filter itself, so one already shared elsewhere changes too. a.and(b).or(c)
		// reads as (a and b) or c.
		nests.add(new Nest("and", filter));
		return this;
	}

	/**
	 * Joins the filter of the property, compare operator and value with AND to this one, in place.
	 */
	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	/**
	 * Joins the filter with OR to this one, in place; the joins apply left to right.
	 */
	public QFilter or(QFilter filter) {
		nests.add(new Nest("or", filter));
		return this;
	}

	/**
	 * This filter as the only item of an array, as the queries take filters.
	 */
	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}

	/**
	 * The compare operator, lower case.
	 */
	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The filters joined to this one, in the order they were joined.
	 */
	public List<Nest> getNests() {
		return nests;
	}

	/**
	 * This filter with its joined filters as a string that fromSerializedString reads back. Arrays come back as
	 * lists and numbers as the smallest fitting number type.
	 */
	public String toSerializedString() {
		// This string is also the cache key in DataEntityCacheManager, so its form must stay
		// stable for equal filters.
		return SerializationUtils.toJsonString(this);
	}

	public static QFilter fromSerializedString(String str) {
		return SerializationUtils.fromJsonString(str, QFilter.class);
	}

	/**
	 * A filter joined to another with "and" or "or".
	 */
	public static class Nest {
		private String op;
		private QFilter filter;

		private Nest() {
		}

		Nest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		/**
		 * "and" or "or".
		 */
		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}
	}
}
