package kd.bos.entity.userconfig;

/**
 * One stored user setting: the user, the setting key and the setting text (usually JSON). The model stores them
 * in the table t_bas_usersetting (fuserid, fkey, fsetting).
 */
public class UserConfig {
	/**
	 * A primitive long, so a config made with the empty constructor has user id 0.
	 */
	private long userId;
	private String key;
	private String setting;

	public UserConfig() {
	}

	public UserConfig(long userId, String key, String setting) {
		this.userId = userId;
		this.key = key;
		this.setting = setting;
	}

	public long getUserId() {
		return userId;
	}

	public String getKey() {
		return key;
	}

	public String getSetting() {
		return setting;
	}
}
