package kd.bos.list.query;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Writes to the filter scheme table t_bas_filterscheme.
 */
public class SchemeWriter {

	/**
	 * Copies the scheme's id into its scheme id column, which its share records refer to.
	 */
	public static void copyIDToSchemeId(String schemeId) {
		// Only the row with the id changes; when no row has it, nothing changes.
		DB.update(DBRoute.base, "UPDATE t_bas_filterscheme SET fschemeid = fid WHERE fid = ?", new Object[] { schemeId });
	}
}
