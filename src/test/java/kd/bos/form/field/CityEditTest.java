/*
 * Drives the city field, on the desktop form and on the mobile form. The tests call the field's
 * client methods: the grouped city list, the international list, keyword search, city info,
 * location and paged groups. They read the payload of the single control-method call each method
 * sends back. City cache entries are cleared before each test and the request context after it, so
 * the cached groups and the logged-in user don't carry over between tests.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.Views;
import kd.bos.mvc.form.FormView;

@SuppressWarnings("unchecked")
class CityEditTest {
	private FormView view;
	private CityEdit city;
	/**
	 * Written by page and read by remain, so remain has to follow a page call for the same group.
	 */
	private Map<String, Object> lastReply;

	@BeforeEach
	void open() {
		Views.login();
		// Clearing the city cache keeps group data cached by an earlier test out of this one.
		CityCacheUtil.clearCityCache();
		openCity(Collections.singletonMap("formId", "demo_city"));
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	@Test
	void cityFieldServesTheClient() {
		city.click();
		Map<String, Object> list = reply("responseCityList");
		List<Map<String, Object>> groups = (List<Map<String, Object>>) list.get("cl");
		// Cities come grouped under initial letters, and only the letters that have cities are
		// listed.
		assertEquals(Arrays.asList("B", "C", "D", "F", "G", "N", "S", "W", "Z"), values(groups, "gr"));
		// 重 has two readings, so 重庆 goes by its simple spell; names sort by their pinyin.
		assertEquals(Arrays.asList("常州", "重庆"), values((List<Map<String, Object>>) groups.get(1).get("clg"), "name"));
		assertEquals(Arrays.asList("上海", "汕头", "韶关", "深圳", "宿迁", "苏州"),
				values((List<Map<String, Object>>) groups.get(6).get("clg"), "name"));
		// The "hc" list is compared by its ids, in the order the client receives them.
		assertEquals(Arrays.asList("124", "383", "407", "2216", "2676", "2818"),
				values((List<Map<String, Object>>) list.get("hc"), "id"));

		city.requestIntnVerCityList(0);
		Map<String, Object> intl = reply("responseIntnVerCityList");
		assertEquals(Arrays.asList("美国", "中国香港", "日本", "南极洲", "德国"),
				values((List<Map<String, Object>>) intl.get("il"), "name"));

		city.getCitySearchList(0, "sz");
		List<Map<String, Object>> found = (List<Map<String, Object>>) reply("setCitySearchList").get("searchList");
		assertEquals(Arrays.asList("深圳", "苏州"), values(found, "name"));
		assertEquals(Arrays.asList("广东省", "江苏省"), values(found, "p"));

		// The unknown id "x" is skipped, so only the two known cities come back.
		city.getCityInfo(Arrays.asList("124", "x", "383"));
		Map<String, Object> info = reply("setCityInfo");
		assertEquals(0, info.get("type"));
		assertEquals(Arrays.asList("124", "383"), values((List<Map<String, Object>>) info.get("common"), "id"));

		// The trailing "市" is dropped before the lookup, so "深圳市" matches 深圳, id 407.
		city.setLocation(Collections.singletonMap("city", "深圳市"));
		assertEquals(407L, ((DynamicObject) view.getModel().getValue("city")).getPkValue());
		view.updateView("city");
		// The client value holds the city code, name and id, an empty string, and the province.
		assertArrayEquals(new Object[] { "4403", "深圳", "407", "", "广东省" },
				(Object[]) Views.actions(view, "setFieldProperty").get(0).get(2));
	}

	@Test
	void mobileClickOpensTheCityListWhoseChoiceSetsTheField() {
		openCity(Collections.singletonMap("formId", "demo_mobcity"));
		city.click();
		Map<String, Object> shown = Views.action(view, "showForm");
		assertEquals("bos_mobilecitylist", shown.get("formId"));
		assertEquals(true, shown.get("locate"));

		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(new ListSelectedRow(407L, false));
		// The mobile list's close callback sets the field from the first picked row's key.
		city.closedCallBack(new ClosedCallBackEvent(view, "city", rows));
		assertEquals(407L, ((DynamicObject) view.getModel().getValue("city")).getPkValue());
	}

	@Test
	void groupsArePagedAndCached() {
		// A lastId of "-1" starts at the top of the group; any other id continues after that city,
		// e.g. after 506 come 韶关 and 深圳, and 2 of 6 remain.
		assertEquals(Arrays.asList("上海", "汕头"), page(0, 'S', 2, "-1"));
		assertEquals(4, remain('S'));
		assertEquals(Arrays.asList("韶关", "深圳"), page(0, 'S', 2, "506"));
		assertEquals(2, remain('S'));
		assertEquals(Arrays.asList("宿迁", "苏州"), page(0, 'S', 10, "407"));
		assertEquals(0, remain('S'));
		assertEquals(Arrays.asList(), page(0, 'S', 2, "1"));
		assertEquals(Arrays.asList("大阪", "东京"), page(1, 'D', 5, "-1"));

		// A group is read from the cache until the cache is cleared.
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("inte_region", new DistributeCacheHAPolicy())
				.put("city", "0&S", "[{\"id\":\"9\",\"name\":\"cached\"}]", 60);
		assertEquals(Arrays.asList("cached"), page(0, 'S', 2, "-1"));
		CityCacheUtil.clearCityCache();
		assertEquals(Arrays.asList("上海", "汕头"), page(0, 'S', 2, "-1"));
	}

	@Test
	void unknownKeywordsCitiesAndStatesChangeNothing() {
		city.getCitySearchList(0, "xyz");
		assertEquals(Arrays.asList(), reply("setCitySearchList").get("searchList"));
		city.getCityInfo(Arrays.asList("99999"));
		// Unknown ids give an empty string for "common", not an empty list.
		assertEquals("", reply("setCityInfo").get("common"));

		city.setLocation(Collections.singletonMap("city", "火星市"));
		// The notice names the city without its "市".
		assertEquals("city 火星 not find", Views.action(view, "ShowNotificationMsg").get("content"));
		assertNull(view.getModel().getValue("city"));

		// Only a new bill takes the location.
		Map<String, Object> stored = new HashMap<>();
		stored.put("formId", "demo_city");
		stored.put("pkId", "1");
		openCity(stored);
		city.setLocation(Collections.singletonMap("city", "深圳市"));
		// The stored bill keeps its city 383, so only a new bill takes the location.
		assertEquals(383L, ((DynamicObject) view.getModel().getValue("city")).getPkValue());
	}

	private void openCity(Map<String, Object> parameter) {
		view = Views.open(new HashMap<>(parameter));
		view.getActionResult();
		city = (CityEdit) view.getControl("city");
	}

	/** The data of the one client call of the field, which must be the method named. */
	private Map<String, Object> reply(String method) {
		Map<String, Object> call = Views.action(view, "InvokeControlMethod");
		assertEquals(method, call.get("methodname"));
		return (Map<String, Object>) ((List<?>) call.get("args")).get(0);
	}

	/**
	 * Requests one page of a group and returns the names in it, keeping the whole reply for
	 * remain.
	 */
	private List<Object> page(int type, char group, int size, String lastId) {
		city.getCityGroupList(type, String.valueOf(group), size, lastId);
		lastReply = reply("setCityGroupList");
		return values(((Map<Character, List<Map<String, Object>>>) lastReply.get("groupList")).get(group), "name");
	}

	/**
	 * Reads the number of cities still left in the group after the last page.
	 */
	private int remain(char group) {
		return (Integer) ((Map<Character, Map<String, Object>>) lastReply.get("extraMsgList")).get(group)
				.get("remainCount");
	}

	private static List<Object> values(List<Map<String, Object>> items, String key) {
		return items.stream().map(m -> m.get(key)).collect(Collectors.toList());
	}
}
