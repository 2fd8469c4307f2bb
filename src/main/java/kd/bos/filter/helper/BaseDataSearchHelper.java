package kd.bos.filter.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.orm.query.QFilter;

/**
 * Fuzzy lookup of basedata: what a typed text finds, and the rows sent to the client's drop-down
 * list. Each row holds the number at 0, the name at 1, each shown field at its index of the fields
 * index map (see getFieldsIndexMap), the shown fields the map leaves out, then the primary key.
 */
public class BaseDataSearchHelper {
	/**
	 * Width of every default lookup column, basedata and bill alike.
	 */
	static final float DEFAULT_WIDTH = 156.0F;
	private final QueryLookUpdataParameter param;

	public BaseDataSearchHelper(QueryLookUpdataParameter param) {
		this.param = param;
	}

	/**
	 * The filter matching records whose search fields (those the entity has) contain the text; null
	 * when the text is blank or no field is left.
	 */
	public static QFilter getSearchFilter(String searchKey, List<String> searchFields, String entityName) {
		if (searchKey == null || searchKey.trim().isEmpty() || searchFields == null) {
			return null;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		QFilter filter = null;
		for (String field : searchFields) {
			// Only the first segment of a dotted path is checked: "group.name" is kept when the
			// entity has "group".
			if (type.findProperty(field.split("\\.")[0]) == null) {
				continue;
			}
			// The trimmed text may match anywhere in the field: " ab " becomes "%ab%".
			QFilter like = new QFilter(field, "like", "%" + searchKey.trim() + "%");
			// Fields are joined with or, so a match in any one field is enough.
			filter = filter == null ? like : filter.or(like);
		}
		return filter;
	}

	/**
	 * The row position of each shown field the entity has: number 0, name 1, the others from 2 in
	 * their order.
	 */
	public static Map<String, Integer> getFieldsIndexMap(BasedataEntityType dt, List<String> showFields) {
		// Number and name keep their fixed slots 0 and 1 wherever they appear in the list.
		Map<String, Integer> map = new LinkedHashMap<>();
		int next = 2;
		for (String field : showFields) {
			if (field.equals(dt.getNumberProperty())) {
				map.put(field, 0);
			} else if (field.equals(dt.getNameProperty())) {
				map.put(field, 1);
			} else if (!map.containsKey(field) && dt.findProperty(field.split("\\.")[0]) != null) {
				map.put(field, next++);
			}
		}
		return map;
	}

	/**
	 * The default lookup setting of a basedata: number and name shown and searched.
	 */
	public static FuzzySearch loadLookUpSetting(BasedataEntityType dt) {
		FuzzySearch setting = new FuzzySearch();
		for (String field : Arrays.asList(dt.getNumberProperty(), dt.getNameProperty())) {
			// A blank name, or one already among the search fields, is not added again.
			if (field == null || field.isEmpty() || setting.getSearchFields().contains(field)) {
				continue;
			}
			ParameterHelper.addItem(setting, field, caption(dt, field), DEFAULT_WIDTH, true);
		}
		return setting;
	}

	/**
	 * Sets the caption of each drop-down column that names a field of the basedata to the field's
	 * name in the current language.
	 */
	public static void setComboFieldCaption(MainEntityType dt, FuzzySearch setting) {
		for (ShowColumn column : setting.getComboListFields()) {
			// Columns with no id, or whose id is not a field of dt, keep their caption.
			String caption = column.getId() == null ? null : caption(dt, column.getId());
			if (caption != null) {
				column.setCaption(caption);
			}
		}
	}

	/**
	 * The rows of the page asked for: records matching the list parameter's filters, by number when
	 * the default order is asked for, else best match first (number or name equal to the text, then
	 * starting with it, then the rest, each by number). No list parameter: no rows.
	 */
	public List<Object> queryLookUpdata() {
		List<Object> result = new ArrayList<>();
		// Checked before loading, so no query runs without a list parameter.
		if (param.getPara() == null) {
			return result;
		}
		BasedataEntityType dt = param.getEntityType();
		List<DynamicObject> rows = records(param);
		// Numbers are compared as text with nulls last, so "10" sorts before "9".
		Comparator<DynamicObject> byNumber = Comparator.comparing(r -> text(value(r, dt.getNumberProperty())),
				Comparator.nullsLast(Comparator.<String>naturalOrder()));
		if (param.isDefaultSort()) {
			rows.sort(byNumber);
		} else {
			// Best match first; rows that match equally fall back to number order.
			rows.sort(Comparator.<DynamicObject>comparingInt(r -> match(dt, r)).thenComparing(byNumber));
		}
		// Row width is number and name plus the highest mapped index: indexes up to 4 give 5
		// slots.
		int size = 2;
		for (Integer index : param.getFieldsIndexMap().values()) {
			size = Math.max(size, index + 1);
		}
		// Paging runs in memory over all matched records; a start past the end gives no rows.
		for (int i = param.getStart(); i < rows.size() && i < param.getStart() + param.getTop(); i++) {
			DynamicObject row = rows.get(i);
			List<Object> values = new ArrayList<>();
			values.add(value(row, dt.getNumberProperty()));
			values.add(value(row, dt.getNameProperty()));
			// Padded with nulls so that set() below can fill any mapped slot.
			for (int j = 2; j < size; j++) {
				values.add(null);
			}
			for (String field : param.getShowFields()) {
				Integer index = param.getFieldsIndexMap().get(field);
				// Mapped fields go to their slot; unmapped fields the entity has are appended
				// after all slots, in shown order.
				if (index != null) {
					values.set(index, value(row, field));
				} else if (dt.findProperty(field.split("\\.")[0]) != null) {
					values.add(value(row, field));
				}
			}
			// The primary key always comes last, after any appended fields.
			values.add(row.getPkValue());
			result.add(values);
		}
		return result;
	}

	/** The records of the lookup's entity that match the (non-null) filters of its list parameter. */
	static List<DynamicObject> records(RefBillQueryLookUpdataParameter param) {
		List<QFilter> filters = new ArrayList<>();
		// Null filters are dropped before loading.
		for (QFilter filter : param.getPara().getListFilterParameter().getQFilters()) {
			if (filter != null) {
				filters.add(filter);
			}
		}
		// Copied into a new list, so sorting does not touch the map the load returns.
		return new ArrayList<>(BusinessDataReader.loadFromCache(param.getEntityType().getName(),
				filters.toArray(new QFilter[0])).values());
	}

	/** 0: number or name equals the text, 1: one starts with it, 2: other. */
	private int match(BasedataEntityType dt, DynamicObject row) {
		// Case is ignored through toLowerCase in the default locale; an empty text ranks every row
		// 2.
		String key = param.getSearchKey() == null ? "" : param.getSearchKey().trim().toLowerCase();
		int best = 2;
		for (String field : Arrays.asList(dt.getNumberProperty(), dt.getNameProperty())) {
			String text = text(value(row, field));
			// A row with neither number nor name ranks 2.
			if (text == null || key.isEmpty()) {
				continue;
			}
			text = text.toLowerCase();
			best = Math.min(best, text.equals(key) ? 0 : text.startsWith(key) ? 1 : 2);
		}
		return best;
	}

	/** The value at a dotted field path: texts in the current language, references as their key. */
	static Object value(DynamicObject row, String path) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		Object value = row;
		for (String part : path.split("\\.")) {
			// A null or plain value partway along the path ends the walk with null.
			if (!(value instanceof DynamicObject)) {
				return null;
			}
			value = ((DynamicObject) value).get(part);
		}
		if (value instanceof ILocaleString) {
			return ((ILocaleString) value).getLocaleValue();
		}
		// A reference at the end of the path gives its primary key, not the record.
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}

	static String caption(MainEntityType dt, String field) {
		IDataEntityProperty prop = dt.findProperty(field);
		// Null when dt has no such field or the field has no display name.
		return prop == null || prop.getDisplayName() == null ? null : prop.getDisplayName().getLocaleValue();
	}
}
