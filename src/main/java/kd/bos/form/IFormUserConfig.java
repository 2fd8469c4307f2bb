package kd.bos.form;

import kd.bos.entity.userconfig.UserConfig;

/**
 * A view service that loads the current user's saved settings of the form, by setting key.
 */
public interface IFormUserConfig {
	/** The user's setting saved under the key, or null. */
	UserConfig loadUserConfig(String key);
}
