package kd.bos.param;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Reads stored parameters. The table t_bas_parameter holds one row per owner key: the parameter
 * form (whose entity type has the parameter fields) and the values as a JSON object. Owner keys:
 * "public", "sys/&lt;appId&gt;/&lt;viewType&gt;/&lt;orgId&gt;/&lt;actBookId&gt;",
 * "user/&lt;userId&gt;/&lt;formId&gt;/&lt;paraType&gt;/&lt;entryId&gt;". Bill parameters are the
 * JSON of t_bas_billparameter, read as objects of the parameter form BILL_PARAM_FORM.
 */
public class ParameterReader {
	public static final String BILL_PARAM_FORM = "bos_billparameter";

	/**
	 * The platform's public parameters, or null when none are stored.
	 */
	public static DynamicObject getPublicParameter() {
		return toDynamicObject(read("public"));
	}

	/**
	 * The platform's public parameters as a map (empty when none are stored).
	 */
	public static Map<String, Object> getPublicParameterValues() {
		String[] row = read("public");
		// row[1] is the data column; null or blank data also gives an empty map.
		return row == null ? new LinkedHashMap<>() : values(row[1]);
	}

	/**
	 * An app's system parameters for an organization view and account book, as a map (empty when
	 * none are stored). The app is named by appId, or by appNumber when appId is null.
	 */
	public static Map<String, Object> loadSystemParameterFromCache(String appNumber, String appId, String viewType,
			long orgId, long actBookId) {
		// With appId "fi", viewType "10", orgId 100 and actBookId 0 the key is "sys/fi/10/100/0".
		// When both app names are null the key holds "null".
		String[] row = read(String.format("sys/%s/%s/%s/%s", appId == null ? appNumber : appId, viewType, orgId,
				actBookId));
		return row == null ? new LinkedHashMap<>() : values(row[1]);
	}

	/**
	 * The parameters of a bill (entity), or null when none are stored.
	 */
	public static DynamicObject getBillParameter(String entityId) {
		// Bills use the basedata route and their own table, which has no form column, so the form
		// is always BILL_PARAM_FORM.
		String data = DB.query(DBRoute.basedata, "SELECT fdata FROM t_bas_billparameter WHERE fformid = ?",
				new Object[] { entityId }, rs -> rs.next() ? rs.getString(1) : null);
		return data == null ? null : toDynamicObject(new String[] { BILL_PARAM_FORM, data });
	}

	/**
	 * A user's options of a kind on a form (for a grid: entryId names it), as an object of the
	 * parameter form paramFormId, or null when none are stored.
	 */
	public static DynamicObject getUserOptionParameter(long userId, String formId, String paramFormId, String paraType,
			String entryId) {
		// A null entryId becomes the text "null" in the key, e.g. "user/7/f1/grid/null".
		String[] row = read(String.format("user/%s/%s/%s/%s", userId, formId, paraType, entryId));
		return row == null ? null : toDynamicObject(new String[] { paramFormId, row[1] });
	}

	/** The row of the key as {paramFormId, data}, or null. */
	private static String[] read(String key) {
		// Only the first row is read; a key without a row gives null.
		return DB.query(DBRoute.base, "SELECT fparamformid, fdata FROM t_bas_parameter WHERE fkey = ?",
				new Object[] { key }, rs -> rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> values(String data) {
		// Parsed into a LinkedHashMap, which keeps the stored key order.
		return data == null || data.trim().isEmpty() ? new LinkedHashMap<>()
				: SerializationUtils.fromJsonString(data, LinkedHashMap.class);
	}

	/** An object of the parameter form's entity type holding the stored values of its fields. */
	private static DynamicObject toDynamicObject(String[] row) {
		if (row == null) {
			return null;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(row[0]);
		DynamicObject obj = (DynamicObject) type.createInstance();
		for (Map.Entry<String, Object> e : values(row[1]).entrySet()) {
			// Stored keys that are not fields of the form are skipped, so values of fields no
			// longer on the form are ignored.
			if (type.getProperties().containsKey(e.getKey())) {
				obj.set(e.getKey(), e.getValue());
			}
		}
		return obj;
	}
}
