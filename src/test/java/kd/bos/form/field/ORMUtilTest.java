/*
 * Checks the lookups of ORMUtil against fixed sample data: countries, phone area codes grouped by
 * initial, administrative levels, provinces grouped by initial range, child divisions, one
 * division's path, and the form of a bill type. Every result is read as lists or maps keyed by
 * strings such as name, id, groupTitle and items.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ORMUtilTest {

	@Test
	@SuppressWarnings("unchecked")
	void countriesAreaCodesAndDivisionsComeFromTheSampleData() {
		// The expected list also fixes the order in which the countries come back, not only which
		// ones appear.
		assertEquals(Arrays.asList("中国", "美国", "中国香港", "日本", "南极洲", "德国"),
				ORMUtil.getCountrys().stream().map(c -> c.get("name")).collect(Collectors.toList()));

		// Enabled countries with an area code, grouped by the initial of the name's pinyin; the checked
		// telephone rule of China comes with its segments expanded.
		Map<String, List<Map<String, Object>>> codes = ORMUtil.getCountryAndAreaCode();
		// Comparing the key array as a list checks the order of the groups as well as their set.
		assertEquals(Arrays.asList("M", "R", "Z"), Arrays.asList(codes.keySet().toArray()));
		assertEquals(Arrays.asList("86", "852"),
				codes.get("Z").stream().map(c -> c.get("id")).collect(Collectors.toList()));
		// China is the first entry of group Z, and its digit count is held as a string.
		Map<String, Object> china = codes.get("Z").get(0);
		assertEquals("11", china.get("digit"));
		assertEquals(new HashSet<>(Arrays.asList("130", "131", "132", "133", "134", "135", "136", "137", "138",
				"139", "150", "188")), china.get("segment"));
		// The first country of group M has no telephone rule, so the digit key is absent rather
		// than mapped to null.
		assertFalse(codes.get("M").get(0).containsKey("digit"));

		assertEquals(Arrays.asList("省级", "地级", "县级"), names(ORMUtil.getAdmindivisionLevelsByCountryId("1000001")));

		List<Map<String, Object>> provinces = ORMUtil.getProvincesByCountryId("1000001");
		// A range that holds no province is still returned with an empty item list, as T-Z shows.
		assertEquals(Arrays.asList("A-G", "H-K", "L-S", "T-Z"),
				provinces.stream().map(g -> g.get("groupTitle")).collect(Collectors.toList()));
		assertEquals(Arrays.asList(Arrays.asList("北京", "广东省", "重庆"), Arrays.asList("江苏省"),
				Arrays.asList("上海"), Arrays.asList()), provinces.stream()
						.map(g -> names((List<Map<String, String>>) g.get("items"))).collect(Collectors.toList()));
		// A country without provinces gives an empty list, not four empty groups.
		assertTrue(ORMUtil.getProvincesByCountryId("1000009").isEmpty());
		assertEquals(Arrays.asList("东京都", "大阪府"), names(ORMUtil.getProvincesByCountryIdForMobile("1000006")));
		assertEquals(Arrays.asList("东城区", "朝阳区"), names(ORMUtil.getAdminDivisionsByParentId("124")));

		Map<String, Object> info = ORMUtil.getAdminDivisionInfo("383");
		// countryId comes back as a Long, so it is compared with 1000001L; an int literal would
		// not be equal to it.
		assertEquals(1000001L, info.get("countryId"));
		assertEquals("中国", info.get("countryName"));
		// The array runs from the country down to the division itself: country, province, city.
		assertArrayEquals(new String[] { "中国", "广东省", "广州" }, (String[]) info.get("adminvisionAry"));
		// An unknown division id gives an empty map rather than null.
		assertTrue(ORMUtil.getAdminDivisionInfo("99999").isEmpty());

		// Without a layout the bill's own form; with one, the number of the layout's form.
		assertEquals("demo_bill", ORMUtil.getFormIdByBillTypeId(101L));
		assertEquals("demo_bill_simple", ORMUtil.getFormIdByBillTypeId(102L));
	}

	/**
	 * Keeps each item's name in order; an item without a name adds null.
	 */
	private static List<String> names(List<Map<String, String>> items) {
		return items.stream().map(m -> m.get("name")).collect(Collectors.toList());
	}
}
