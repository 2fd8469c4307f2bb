package kd.bos.share;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Shared links of records, kept in the table t_bas_shareurl.
 */
public class ShareUrlService {

	/**
	 * The shared link with the flag, or null.
	 */
	public static ShareInfo getShareInfo(String shareFlag) {
		// Null when no row has the flag; otherwise only the first row returned is read.
		return DB.query(DBRoute.base, "SELECT fformid, fpkid FROM t_bas_shareurl WHERE fshareid = ?",
				new Object[] { shareFlag }, rs -> rs.next() ? new ShareInfo(rs.getString(1), rs.getString(2)) : null);
	}
}
