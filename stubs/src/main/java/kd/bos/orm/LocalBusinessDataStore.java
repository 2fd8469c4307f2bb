// Stand-in for the business database server: records come from classpath JSON files and queries are answered in memory.
package kd.bos.orm;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.IBasedataField;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StubData;

/**
 * Stand-in for the database of business records. The records of an entity are the JSON array of the classpath
 * file "data/&lt;entity&gt;.json" (no records when it is missing), one object per record, keyed by field name:
 * a simple field holds its value, a base data field the primary key of the referenced record (looked up in the
 * file of the referenced entity), an entry an array of row objects. Each call reads new data entities of the
 * entity's type from the files, which are kept once read.
 * <p>
 * Filters: "=", "!=" / "&lt;&gt;", "&gt;", "&gt;=", "&lt;", "&lt;=", "in", "not in", "like" and "not like" (SQL
 * patterns with % and _), joined with and / or left to right. A record whose value is null (or whose reference on
 * the path is empty) satisfies no compare. Numbers compare by value, dates by time, booleans as 1 / 0, a reference
 * by its primary key, anything else as text.
 */
public class LocalBusinessDataStore implements BusinessDataStore {
	private static final String ROOT = "data/";

	@Override
	public List<DynamicObject> load(String entityName, QFilter[] filters) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		List<DynamicObject> found = new ArrayList<>();
		for (JsonNode node : records(entityName)) {
			DynamicObject record = build(type, node);
			if (matchesAll(record, filters)) {
				found.add(record);
			}
		}
		return found;
	}

	@Override
	public List<Object[]> query(String entityName, String[] fields, QFilter[] filters, String orderBys,
			boolean distinct, int top) {
		List<DynamicObject> records = load(entityName, filters);
		if (orderBys != null && !orderBys.trim().isEmpty()) {
			records.sort(ordering(orderBys));
		}
		List<Object[]> rows = new ArrayList<>();
		Set<List<Object>> seen = new HashSet<>();
		for (DynamicObject record : records) {
			if (top >= 0 && rows.size() >= top) {
				break;
			}
			Object[] row = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				row[i] = single(record, fields[i]);
			}
			if (!distinct || seen.add(Arrays.asList(row))) {
				rows.add(row);
			}
		}
		return rows;
	}

	private JsonNode records(String entityName) {
		JsonNode records = StubData.read(ROOT + entityName.toLowerCase() + ".json");
		return records.isMissingNode() ? JsonNodeFactory.instance.arrayNode() : records;
	}

	/**
	 * A data entity of the type read from the JSON object, marked as read from the database.
	 */
	private DynamicObject build(DynamicObjectType type, JsonNode node) {
		DynamicObject entity = new DynamicObject(type);
		for (IDataEntityProperty prop : type.getProperties()) {
			JsonNode value = node.get(prop.getName());
			if (value == null || value.isNull()) {
				continue;
			}
			if (prop instanceof DynamicCollectionProperty) {
				DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValue(entity);
				for (JsonNode row : value) {
					rows.add(build(((DynamicCollectionProperty) prop).getItemType(), row));
				}
			} else if (prop instanceof DynamicComplexProperty) {
				DynamicComplexProperty complex = (DynamicComplexProperty) prop;
				prop.setValue(entity, value.isObject() ? build(complex.getComplexType(), value) : reference(complex, value));
			} else {
				prop.setValue(entity, scalar(value, prop.getPropertyType()));
			}
		}
		entity.getDataEntityState().setFromDatabase(true);
		entity.getLastDirty().clear();
		return entity;
	}

	/**
	 * The referenced record with the primary key, or the key alone when the record is not there.
	 */
	private Object reference(DynamicComplexProperty prop, JsonNode pk) {
		DynamicObjectType type = prop.getComplexType();
		Object key = scalar(pk, Object.class);
		if (prop instanceof IBasedataField && type != null && type.getPrimaryKey() != null) {
			String pkName = type.getPrimaryKey().getName();
			for (JsonNode node : records(((IBasedataField) prop).getBaseEntityId())) {
				JsonNode id = node.get(pkName);
				if (id != null && !id.isNull() && order(scalar(id, Object.class), key) == 0) {
					return build(type, node);
				}
			}
		}
		return key;
	}

	private Object scalar(JsonNode value, Class<?> type) {
		if (value.isIntegralNumber()) {
			return value.longValue();
		} else if (value.isNumber()) {
			return value.decimalValue();
		} else if (value.isBoolean()) {
			return value.booleanValue();
		} else if (value.isTextual()) {
			return value.textValue();
		}
		return SerializationUtils.getMapper().convertValue(value, type);
	}

	private static boolean matchesAll(DynamicObject record, QFilter[] filters) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !matches(record, filter)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean matches(DynamicObject record, QFilter filter) {
		boolean result = false;
		for (Object value : values(record, filter.getProperty(), true)) {
			if (value != null && compare(value, filter.getCP(), filter.getValue())) {
				result = true;
				break;
			}
		}
		for (QFilter.Nest nest : filter.getNests()) {
			boolean other = matches(record, nest.getFilter());
			result = "or".equals(nest.getOp()) ? result || other : result && other;
		}
		return result;
	}

	private static boolean compare(Object value, String cp, Object operand) {
		switch (cp) {
		case "in":
			return contains(operand, value);
		case "not in":
			return !contains(operand, value);
		case "like":
			return operand != null && like(value, operand.toString());
		case "not like":
			return operand != null && !like(value, operand.toString());
		default:
			break;
		}
		if (operand == null) {
			return false;
		}
		int c = order(value, operand);
		switch (cp) {
		case "=":
			return c == 0;
		case "!=":
		case "<>":
			return c != 0;
		case ">":
			return c > 0;
		case ">=":
			return c >= 0;
		case "<":
			return c < 0;
		case "<=":
			return c <= 0;
		default:
			throw new IllegalArgumentException("unknown compare operator: " + cp);
		}
	}

	private static boolean contains(Object operand, Object value) {
		Collection<?> items = operand instanceof Collection ? (Collection<?>) operand
				: operand instanceof Object[] ? Arrays.asList((Object[]) operand) : Arrays.asList(operand);
		for (Object item : items) {
			if (item != null && order(value, item) == 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean like(Object value, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value.toString()).matches();
	}

	/**
	 * Compares a stored value with another (both not null).
	 */
	private static int order(Object a, Object b) {
		a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
		b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
		if (a instanceof Date) {
			return ((Date) a).compareTo(date(b));
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		boolean numeric = a instanceof Number || a instanceof Boolean || b instanceof Number || b instanceof Boolean;
		if (x != null && y != null && numeric) {
			return x.compareTo(y);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static BigDecimal number(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String text = String.valueOf(v).trim();
		if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
			return Boolean.parseBoolean(text) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Date date(Object v) {
		if (v instanceof Date) {
			return (Date) v;
		} else if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String text = v.toString().trim();
		try {
			return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + text, e);
		}
	}

	/**
	 * Orders by the fields of "a desc, b, ..."; nulls come last in ascending order, first in descending.
	 */
	private static Comparator<DynamicObject> ordering(String orderBys) {
		Comparator<DynamicObject> all = null;
		for (String item : orderBys.split(",")) {
			String[] parts = item.trim().split("\\s+");
			String field = parts[0];
			Comparator<DynamicObject> one = (r1, r2) -> {
				Object a = single(r1, field);
				Object b = single(r2, field);
				return a == null ? (b == null ? 0 : 1) : b == null ? -1 : order(a, b);
			};
			if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
				one = one.reversed();
			}
			all = all == null ? one : all.thenComparing(one);
		}
		return all;
	}

	/**
	 * The value at a path of header fields and references; a reference gives its primary key.
	 */
	private static Object single(DynamicObject record, String path) {
		List<Object> values = values(record, path, false);
		Object value = values.isEmpty() ? null : values.get(0);
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	/**
	 * The values at the dotted path: one per entry row on the way, none where a reference on the way is empty.
	 *
	 * @param throughEntries whether the path may lead into an entry; if not, such a path is an error
	 */
	private static List<Object> values(DynamicObject record, String path, boolean throughEntries) {
		List<Object> at = new ArrayList<>();
		at.add(record);
		String[] names = path.trim().split("\\.");
		for (int i = 0; i < names.length; i++) {
			List<Object> next = new ArrayList<>();
			for (Object entity : at) {
				if (!(entity instanceof DynamicObject)) {
					throw new KDException(BosErrorCode.fieldNotExist, path, names[i - 1] + " is no reference");
				}
				DynamicProperty prop = ((DynamicObject) entity).getDataEntityType().getProperty(names[i]);
				if (prop == null) {
					throw new KDException(BosErrorCode.fieldNotExist,
							((DynamicObject) entity).getDataEntityType().getName(), "no field " + names[i]);
				}
				Object value = prop.getValue(entity);
				if (value instanceof DynamicObjectCollection) {
					if (!throughEntries) {
						throw new KDException(BosErrorCode.fieldNotExist, path, names[i] + " is an entry");
					}
					next.addAll((DynamicObjectCollection) value);
				} else if (value != null || i == names.length - 1) {
					next.add(value);
				}
			}
			at = next;
		}
		return at;
	}
}
