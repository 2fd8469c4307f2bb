/*
 * Checks how FlexValueFormatter shows the flex field auxprop of the entry rows of stored bill 3 in
 * demo_bill: as a list, as report text, with the flex types of a page loaded in a batch, and for
 * empty or unknown input. It also checks that preloading fills a cache that getFlexData reads
 * before it loads anything. The formatter helper wraps the rows in a FieldFormatContext with a
 * single flex column.
 */
package kd.bos.form.field.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.FlexColumnDesc;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.Views;
import kd.bos.orm.query.QFilter;

class FlexValueFormatterTest {
	/**
	 * Entry rows of bill 3 and their flex property, reloaded before each test and shared by the
	 * helpers.
	 */
	private DynamicObjectCollection rows;
	private FlexProp flexProp;

	@BeforeEach
	void loadRows() {
		Views.login();
		// next() throws if the cache load returns no bill 3, so the test fails before anything
		// runs.
		DynamicObject bill = BusinessDataReader.loadFromCache("demo_bill", new QFilter[] { new QFilter("id", "=", 3L) })
				.values().iterator().next();
		rows = bill.getDynamicObjectCollection("entryentity");
		flexProp = (FlexProp) rows.getDynamicObjectType().getProperty("auxprop");
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
		// The batch switch is a system property; clearing it keeps it from reaching later tests in
		// the same JVM.
		System.clearProperty("flex.list.batchload");
	}

	@Test
	void listAndReportShowEachFlexPropertyOfTheRowsMaterial() {
		// Each row shows one entry per flex property of its material, as label:value; the colour
		// shows number and name, as in RED,Red.
		List<List<Object>> expected = Arrays.asList(Arrays.asList("颜色:RED,Red", "备注:gift wrap"),
				Arrays.asList("颜色:BLUE,Blue", "尺码:Medium"));
		assertEquals(expected, listAliases(formatter()));
		// a page shorter than the page size
		FlexValueFormatter report = formatter();
		List<Object> shown = new ArrayList<>();
		for (DynamicObject row : rows) {
			// The report path gives each row the same strings that the list path wraps in maps
			// under alias.
			shown.add(report.getDisplayValueForReport(row, flexProp, "item"));
		}
		assertEquals(expected, shown);
		// the flex types of the whole page loaded at once
		System.setProperty("flex.list.batchload", "true");
		assertEquals(expected, listAliases(formatter()));

		DynamicObject empty = (DynamicObject) rows.getDynamicObjectType().createInstance();
		// A new row with no flex value shows an empty string rather than a list.
		assertEquals("", formatter().getListDisplayValue(empty, flexProp, "item"));
		// A column key that is not auxprop also shows an empty string.
		assertEquals("", formatter().getDisplayValueForReport(rows.get(0), flexProp, "nosuch"));
	}

	@Test
	void preloadedValuesAreServedFromTheCache() {
		List<Object> loads = new ArrayList<>();
		FlexValueFormatter formatter = new FlexValueFormatter() {
			@Override
			protected Map<Object, DynamicObject> loadFromCache(Object[] pkArray, DynamicObjectType dt,
					boolean loadReferenceData) {
				// Records each load as the type name followed by its key list, then calls the real
				// load.
				loads.add(dt.getName() + Arrays.asList(pkArray));
				return super.loadFromCache(pkArray, dt, loadReferenceData);
			}
		};
		formatter.preLoadFlexValueToCache(Collections.singletonList(flexProp), rows);
		// Preloading the page makes two loads.
		assertEquals(2, loads.size());
		BasedataEntityType color = (BasedataEntityType) EntityMetadataCache.getDataEntityType("bd_color");
		assertEquals("Blue", formatter.getFlexData("3", "f0001", 2002L, color).getString("name"));
		// The count stays at two because colour 2002 is served from the preloaded cache.
		assertEquals(2, loads.size());
		// a value not preloaded is loaded
		assertNull(formatter.getFlexData("3", "f0001", 2999L, color));
		// Only one load runs, for key 2999 alone; it finds nothing, so getFlexData gives null.
		assertEquals(Arrays.asList("bd_color[2999]"), loads.subList(2, loads.size()));
	}

	private FlexValueFormatter formatter() {
		List<AbstractColumnDesc> cols = Collections.singletonList(new FlexColumnDesc("auxprop", flexProp));
		// The context takes the rows, one flex column, page size 20, an empty map and false; two
		// rows are fewer than one page.
		return new FlexValueFormatter(new FieldFormatContext(rows, cols, 20, new HashMap<>(), false), "auxprop");
	}

	private List<List<Object>> listAliases(FlexValueFormatter formatter) {
		List<List<Object>> aliases = new ArrayList<>();
		for (DynamicObject row : rows) {
			List<Object> shown = new ArrayList<>();
			// The list value is a list of maps, and only each map's alias is kept for comparison.
			for (Object value : (List<?>) formatter.getListDisplayValue(row, flexProp, "item")) {
				shown.add(((Map<?, ?>) value).get("alias"));
			}
			aliases.add(shown);
		}
		return aliases;
	}
}
