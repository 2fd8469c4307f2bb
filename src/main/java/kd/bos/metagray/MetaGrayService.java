package kd.bos.metagray;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.gray.MetaGrayInfo;

/**
 * Reads the gray-upgrade records of metadata from t_meta_graymeta.
 */
public class MetaGrayService {

	/**
	 * The record of a metadata number, or null when it has none.
	 */
	public MetaGrayInfo getMetaGrayInfo(String number) {
		// Only the first row is read; with no row the result is null.
		return DB.query(DBRoute.meta, "select fmainappid from t_meta_graymeta where fnumber = ?",
				new Object[] { number }, rs -> rs.next() ? new MetaGrayInfo(rs.getString("fmainappid")) : null);
	}
}
