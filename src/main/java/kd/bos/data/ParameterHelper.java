package kd.bos.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;

/**
 * Parameters kept in the database: the bill parameters of an entity (table t_bas_billparameter), the list
 * options each user saved for a list (table t_bas_userlistoption); and the building of lookup settings.
 */
public class ParameterHelper {

	/**
	 * The bill parameters stored for the entity (JSON in t_bas_billparameter.fdata); default parameters when
	 * none are stored.
	 */
	public static BillParam getBillParam(String entityNumber) {
		// Only the first row is read. A form with no row yields null here, and so gets default
		// parameters below.
		String data = DB.query(DBRoute.basedata, "select fdata from t_bas_billparameter where fformid = ?",
				new Object[] { entityNumber }, rs -> rs.next() ? rs.getString(1) : null);
		return data == null ? new BillParam() : SerializationUtils.fromJsonString(data, BillParam.class);
	}

	/**
	 * Adds a column to the end of the setting's combo list and its field to the end of the search fields.
	 */
	public static void addItem(FuzzySearch setting, String fieldId, String caption, float width, boolean visible) {
		// The current sizes serve as the indexes, so both items go at the end. The search index
		// comes before the combo index.
		addItem(setting, fieldId, caption, width, setting.getSearchFields().size(),
				setting.getComboListFields().size(), visible);
	}

	/**
	 * Adds a column at comboIndex of the setting's combo list and its field at searchIndex of the search fields;
	 * a searchIndex of -1 leaves the search fields alone.
	 */
	public static void addItem(FuzzySearch setting, String fieldId, String caption, float width, int searchIndex,
			int comboIndex, boolean visible) {
		ShowColumn column = new ShowColumn(fieldId, caption, width);
		column.setVisible(visible);
		// An index equal to the list's size appends.
		setting.getComboListFields().add(comboIndex, column);
		// Any negative searchIndex, not only -1, leaves the search fields untouched.
		if (searchIndex >= 0) {
			setting.getSearchFields().add(searchIndex, fieldId);
		}
	}

	/**
	 * The list options of the user for the list of the form: the defaults given, overwritten by what the user
	 * saved (JSON object in t_bas_userlistoption.fdata).
	 *
	 * @param defaults the list's default options, may be null
	 * @param optionKeys the options wanted; null for all
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getListOptions(long userId, String formId, Map<String, Object> defaults,
			Collection<String> optionKeys) {
		// A linked map, so the defaults keep their order and keys found only in the saved options
		// follow them.
		Map<String, Object> options = new LinkedHashMap<>();
		if (defaults != null) {
			options.putAll(defaults);
		}
		// Read on the base route, while bill parameters are read on basedata.
		String saved = DB.query(DBRoute.base,
				"select fdata from t_bas_userlistoption where fuserid = ? and fformid = ?",
				new Object[] { userId, formId }, rs -> rs.next() ? rs.getString(1) : null);
		if (saved != null) {
			// Saved values win over defaults with the same key, and saved keys absent from the
			// defaults are kept too. Example: defaults {a=1, b=2} and saved {b=3, c=4} give {a=1,
			// b=3, c=4}.
			options.putAll(SerializationUtils.fromJsonString(saved, LinkedHashMap.class));
		}
		if (optionKeys != null) {
			// Filtering runs last, so it trims defaults and saved values alike. A wanted key with
			// no value is left out rather than set to null.
			options.keySet().retainAll(optionKeys);
		}
		return options;
	}
}
