/*
 * Checks how ApiBasedataPropConverter turns imported values of basedata fields of demo_bill into
 * records, looked up by number, id or name. It covers errors per row in the shared
 * ApiPropConvertContext, a listener choosing among duplicates, disabled data when basedata
 * permission is checked, and the limit that the bill's org places on assistant data. The helper
 * follows the converter's call order: beginParseValue registers each value, endParseValue runs
 * once, then execSetValue writes each value into a new bill.
 */
package kd.bos.form.operate.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.Views;

class ApiBasedataPropConverterTest {
	/**
	 * The model of an open demo_bill; it supplies the field properties and the org.
	 */
	private IDataModel model;
	/**
	 * Collects errors keyed by row index; tests build a fresh one for new settings or empty
	 * errors.
	 */
	private ApiPropConvertContext context;

	@BeforeEach
	void open() {
		Views.login();
		model = Views.open("demo_bill").getModel();
		context = new ApiPropConvertContext(model);
	}

	/** Imports one bill per value into the field as an import runs the converter; gives the keys set (or null). */
	private List<Object> importValues(String field, Object... values) {
		ApiBasedataPropConverter converter = new ApiBasedataPropConverter();
		// The property and the context must be set before any value is parsed.
		converter.setProp(model.getProperty(field));
		converter.setContext(context);
		List<RowMapper> rows = new ArrayList<>();
		for (int i = 0; i < values.length; i++) {
			// Row index i is the key under which the context reports this value's errors.
			rows.add(new RowMapper(Collections.singletonMap(field, values[i]), null, i));
			converter.beginParseValue(rows.get(i), values[i]);
		}
		// Comes after every beginParseValue and before any execSetValue.
		converter.endParseValue();
		List<Object> keys = new ArrayList<>();
		for (int i = 0; i < values.length; i++) {
			// A fresh bill for each value keeps one row's result out of the next.
			DynamicObject bill = new DynamicObject(model.getDataEntityType());
			converter.execSetValue(rows.get(i), bill, values[i]);
			DynamicObject record = bill.getDynamicObject(field);
			// A value that found no record leaves the field null.
			keys.add(record == null ? null : record.getPkValue());
		}
		return keys;
	}

	private static Map<String, Object> value(String key, Object value) {
		return Collections.singletonMap(key, value);
	}

	@Test
	void numberIdAndNameBecomeTheCustomerAnUnknownNumberAnError() {
		// Id 9999 finds nothing and adds no error, while C009 at row 3 does, so row 4 has no
		// entry.
		assertEquals(Arrays.asList(1001L, 1002L, 1003L, null, null),
				importValues("customer", value("number", "C001"), value("id", 1002), value("name", "Summit Office Supply"),
						value("number", "C009"), value("id", 9999)));
		// a missing number is an error of its row; a missing id leaves the field empty without one
		assertEquals(Collections.singletonMap(3, Collections.singletonList(
				"“客户”下“编码=C009”引入不成功。可能的原因是：1、编码不正确；2、不符合基础资料字段查询条件。")), context.getErrorInfos());
	}

	@Test
	void ambiguousNameIsAnErrorUnlessAListenerPicksOne() {
		// Two colours are named Blue, 2002 and 2004, so row 1 stays empty with an error listing
		// both keys.
		assertEquals(Arrays.asList(2001L, null), importValues("color", value("name", "Red"), value("name", "Blue")));
		assertEquals(Collections.singletonList("“名称=Blue，符合F7过滤条件”的颜色在系统中不唯一，重复的颜色内码：[2002, 2004]"),
				context.getErrorInfos().get(1));

		// A new context drops the errors of the first import.
		context = new ApiPropConvertContext(model);
		ModelEventProxy proxy = new ModelEventProxy();
		// a plugin keeps the first key found
		proxy.addDataModelListener((IDataModelListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IDataModelListener.class }, (listener, method, args) -> {
					// Keeps only the first key of each result, so [2002, 2004] becomes [2002]; min
					// keeps an empty list valid. Other listener methods do nothing.
					if ("queryImportBasedata".equals(method.getName())) {
						((QueryImportBasedataEventArgs) args[0]).getSearchResult().values()
								.forEach(keys -> keys.subList(Math.min(1, keys.size()), keys.size()).clear());
					}
					return null;
				}));
		context.setModelEventProxy(proxy);
		assertEquals(Collections.singletonList(2002L), importValues("color", value("name", "Blue")));
		assertEquals(new HashMap<>(), context.getErrorInfos());
	}

	@Test
	void disabledBasedataIsMissingOnlyWhenThePickerLimitsApply() {
		// GREEN, key 2003, is found when basedata permission is not checked.
		assertEquals(Arrays.asList(2003L), importValues("color", value("number", "GREEN")));

		context = new ApiPropConvertContext(model);
		context.setCheckBasedataPerm(true);
		// With the check on, GREEN at row 0 is refused while RED still resolves.
		assertEquals(Arrays.asList(null, 2001L), importValues("color", value("number", "GREEN"), value("number", "RED")));
		assertEquals(Collections.singletonMap(0, Collections.singletonList(
				"“颜色”下“编码=GREEN”引入不成功。可能的原因是：1、编码不正确；2、不符合基础资料字段查询条件。")), context.getErrorInfos());
	}

	@Test
	void theBillsMainOrgLimitsTheAssistantDataToWhatItMayUse() {
		// Before the org is changed, all three sizes resolve.
		assertEquals(Arrays.asList(6011L, 6012L, 6013L),
				importValues("size", value("number", "S"), value("number", "M"), value("number", "L")));

		// East Branch may use what it or its superior (the head office) shares, not the head office's private S
		// nor what West Branch made
		model.setValue("org", 101L);
		context = new ApiPropConvertContext(model);
		// Under org 101 only M, 6012, is allowed; S and L fail at rows 0 and 2 with the longer
		// message naming use org 101.
		assertEquals(Arrays.asList(null, 6012L, null),
				importValues("size", value("number", "S"), value("number", "M"), value("number", "L")));
		String refused = "“尺码”下“编码=%s”引入不成功。可能的原因是：1、编码不正确；2、不符合基础资料字段查询条件；"
				+ "3、该基础资料在使用组织“内码=101”或者其下级组织中不存在或没有使用权限。";
		// Rows without errors have no key in the map.
		Map<Integer, List<String>> errors = new HashMap<>();
		errors.put(0, Collections.singletonList(String.format(refused, "S")));
		errors.put(2, Collections.singletonList(String.format(refused, "L")));
		assertEquals(errors, context.getErrorInfos());
	}
}
