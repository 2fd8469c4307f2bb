package kd.bos.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;

/**
 * Filter schemes as the client's scheme list takes them.
 */
public class FilterSchemeService {

	/**
	 * The user's own schemes: "id", "name", "isDefault", "fixed", "description" and, unless simple,
	 * "scheme" (the rows, coded as asked).
	 */
	public static List<Map<String, Object>> getSchemeList(List<FilterScheme> filterSchemes, boolean isSimple,
			SchemeCodeType schemeCodeType) {
		List<Map<String, Object>> list = new ArrayList<>(filterSchemes.size());
		for (FilterScheme scheme : filterSchemes) {
			Map<String, Object> map = new HashMap<>();
			map.put("id", scheme.getId());
			map.put("name", scheme.getSchemeName());
			map.put("isDefault", scheme.isDefault());
			map.put("fixed", scheme.isFixed());
			map.put("description", scheme.getDescription());
			// The "scheme" key is left out when simple, or when no rows are stored.
			if (!isSimple && scheme.getScheme() != null) {
				// Json decodes the stored Base64 text into objects; Base64 passes the stored text
				// unchanged.
				map.put("scheme", schemeCodeType == SchemeCodeType.Json
						? SerializationUtils.deserializeFromBase64(scheme.getScheme()) : scheme.getScheme());
			}
			list.add(map);
		}
		return list;
	}

	/**
	 * The schemes shared with the user, as getSchemeList gives them, marked "share".
	 */
	public static List<Map<String, Object>> getSharedSchemeList(List<FilterScheme> sharedSchemes, boolean isSimple,
			SchemeCodeType schemeCodeType) {
		List<Map<String, Object>> list = getSchemeList(sharedSchemes, isSimple, schemeCodeType);
		for (Map<String, Object> map : list) {
			// Added after the maps are built; getSchemeList itself never puts a "share" key.
			map.put("share", true);
		}
		return list;
	}

	/**
	 * Puts what the save gave the scheme into the map for the client: its id and description.
	 */
	public static void fixSchemeMap(FilterScheme filterScheme, Map<String, Object> filterSchemeMap) {
		// Overwrites any id and description already in the map; its other keys are kept.
		filterSchemeMap.put("id", filterScheme.getId());
		filterSchemeMap.put("description", filterScheme.getDescription());
	}
}
