package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.GridConfigurationRow;

/**
 * The current user's column configuration of a grid, stored as a user setting (JSON list of rows).
 */
public class GridConfigDAO {
	private final UserConfigQuery query = new UserConfigQuery();

	/**
	 * The user setting key of a grid of a form.
	 */
	public static String buildUserConfigKey(String formId, String entryId) {
		// Form "demo_bill" and entry "entry" give "demo_bill_entry_gridconfig"; read, save and
		// delete all use this key.
		return formId + "_" + entryId + "_gridconfig";
	}

	/**
	 * The stored rows; empty when none are stored.
	 */
	public List<GridConfigurationRow> getGridConfig(String formId, String entryId) {
		// getSetting() is null when no row is stored, hence the blank check.
		String setting = query.getUserConfig(buildUserConfigKey(formId, entryId), userId()).getSetting();
		if (setting == null || setting.trim().isEmpty()) {
			// A new list each call, so a caller may add to it.
			return new ArrayList<>();
		}
		return SerializationUtils.fromJsonStringToList(setting, GridConfigurationRow.class);
	}

	public void saveGridConfig(String formId, String entryId, List<GridConfigurationRow> rows) {
		// Replaces all of the user's stored rows for this grid at once.
		query.saveUserConfig(buildUserConfigKey(formId, entryId), userId(), SerializationUtils.toJsonString(rows));
	}

	public void deleteGridConfig(String formId, String entryId) {
		query.deleteUserConfig(buildUserConfigKey(formId, entryId), userId());
	}

	private static long userId() {
		// Needs a request on this thread; the user is always the current one.
		return RequestContext.get().getCurrUserId();
	}
}
