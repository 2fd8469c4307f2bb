package kd.bos.filter.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.orm.query.QFilter;

/**
 * Fuzzy lookup of referenced bills: what a typed text finds, and the rows sent to the client's
 * drop-down list. Each row holds the bill number at 0, the other shown fields from 1 on (see
 * getFieldsIndexMap), then the primary key.
 */
public class RefBillDataSearchHelper {
	private final RefBillQueryLookUpdataParameter param;

	public RefBillDataSearchHelper(RefBillQueryLookUpdataParameter param) {
		this.param = param;
	}

	/** As for basedata: records whose search fields contain the text; null when there is nothing to search. */
	public static QFilter getSearchFilter(String searchKey, List<String> searchFields, String entityName) {
		return BaseDataSearchHelper.getSearchFilter(searchKey, searchFields, entityName);
	}

	/** The row position of each shown field the bill has: bill number 0, the others from 1 in their order. */
	public static Map<String, Integer> getFieldsIndexMap(BillEntityType dt, List<String> showFields) {
		Map<String, Integer> map = new LinkedHashMap<>();
		// Slot 0 is the bill number only; there is no name slot, so the others start at 1.
		int next = 1;
		for (String field : showFields) {
			if (field.equals(dt.getBillNo())) {
				map.put(field, 0);
			} else if (!map.containsKey(field) && dt.findProperty(field) != null) {
				map.put(field, next++);
			}
		}
		return map;
	}

	/** The default lookup setting of a bill: the bill number shown and searched. */
	public static FuzzySearch loadLookUpSetting(BillEntityType dt) {
		FuzzySearch setting = new FuzzySearch();
		ParameterHelper.addItem(setting, dt.getBillNo(), BaseDataSearchHelper.caption(dt, dt.getBillNo()),
				BaseDataSearchHelper.DEFAULT_WIDTH, true);
		return setting;
	}

	/** Sets the caption of each drop-down column that names a field of the bill to the field's name. */
	public static void setComboFieldCaption(BillEntityType dt, FuzzySearch setting) {
		BaseDataSearchHelper.setComboFieldCaption(dt, setting);
	}

	/**
	 * The rows of the page asked for: bills matching the list parameter's filters, by bill number.
	 * No list parameter: no rows.
	 */
	public List<Object> queryLookUpdata() {
		List<Object> result = new ArrayList<>();
		if (param.getPara() == null) {
			return result;
		}
		BillEntityType dt = param.getEntityType();
		List<DynamicObject> rows = BaseDataSearchHelper.records(param);
		// String.valueOf turns a missing bill number into "null", which is sorted among the texts.
		rows.sort(Comparator.comparing(r -> String.valueOf(r.get(dt.getBillNo()))));
		for (int i = param.getStart(); i < rows.size() && i < param.getStart() + param.getTop(); i++) {
			DynamicObject row = rows.get(i);
			// The highest mapped index plus one, at least 1; one more cell is added for the key.
			int size = 1;
			for (Integer index : param.getFieldsIndexMap().values()) {
				size = Math.max(size, index + 1);
			}
			// Indexes 0 to 2 give 4 cells: three fields, then the primary key.
			Object[] values = new Object[size + 1];
			for (Map.Entry<String, Integer> field : param.getFieldsIndexMap().entrySet()) {
				// Shown fields missing from the map are not included; slots no field fills stay
				// null.
				values[field.getValue()] = BaseDataSearchHelper.value(row, field.getKey());
			}
			values[values.length - 1] = row.getPkValue();
			// Copied so the row can grow, unlike the fixed-size list Arrays.asList returns.
			result.add(new ArrayList<>(Arrays.asList(values)));
		}
		return result;
	}
}
