package kd.bos.userconfig;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.userconfig.UserConfig;

/**
 * Reads and writes users' settings in the table t_bas_usersetting (fuserid, fkey, fsetting).
 */
public class UserConfigQuery {
	private static final String TABLE = "t_bas_usersetting";

	/**
	 * The user's setting under the key; its setting text is null when none is stored.
	 */
	public UserConfig getUserConfig(String key, long userId) {
		// Only the first matching row is read.
		String setting = DB.query(DBRoute.base, "SELECT fsetting FROM " + TABLE + " WHERE fuserid = ? AND fkey = ?",
				new Object[] { userId, key }, rs -> rs.next() ? rs.getString(1) : null);
		// Never null: when no row is stored, the result carries a null setting.
		return new UserConfig(userId, key, setting);
	}

	/**
	 * Stores the user's setting under the key, replacing the one stored before.
	 */
	public void saveUserConfig(String key, long userId, String setting) {
		// Deleting first means a save replaces the stored setting rather than adding a second row
		// for the same user and key.
		deleteUserConfig(key, userId);
		DB.update(DBRoute.base, "INSERT INTO " + TABLE + " (fuserid, fkey, fsetting) VALUES (?, ?, ?)",
				new Object[] { userId, key, setting });
	}

	public void deleteUserConfig(String key, long userId) {
		// Deleting a key that is not stored changes nothing.
		DB.update(DBRoute.base, "DELETE FROM " + TABLE + " WHERE fuserid = ? AND fkey = ?", new Object[] { userId, key });
	}
}
