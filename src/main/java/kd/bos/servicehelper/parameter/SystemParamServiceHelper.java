package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Reads the platform's parameters, kept in the table t_bas_parameter (see kd.bos.param.ParameterReader).
 */
public class SystemParamServiceHelper {

	/**
	 * The value of the public parameter with the name (a JSON object comes as a map), or null when none is stored.
	 */
	public static Object loadPublicParameterFromCache(String name) {
		String data = DB.query(DBRoute.base, "SELECT fdata FROM t_bas_parameter WHERE fkey = ?",
				new Object[] { "public" }, rs -> rs.next() ? rs.getString(1) : null);
		return data == null || data.trim().isEmpty() ? null
				: SerializationUtils.fromJsonString(data, Map.class).get(name);
	}
}
