/*
 * Tests the flex field auxprop on stored bill 3 of demo_bill: its pop-up panel, how the panel's
 * values are saved back as a JSON string in the row's value, the split columns shown in the grid,
 * and batch input. The panel is driven in a fixed order: click opens it and builds a flex model,
 * the test edits that model and calls updateCache, then tryCloseFlexible with the row map saves
 * and closes it. calls groups the queued InvokeControlMethod args by method name, and arg, args,
 * lock, row and fieldIds shape or read those arg maps. openBill, calls, flexValue and row are also
 * used by FlexMemberEditTest.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.IFormView;
import kd.bos.form.Views;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;

class FlexEditTest {

	@BeforeEach
	void login() {
		Views.login();
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	@Test
	void clickOpensThePanelAndClosingSavesItsData() throws Exception {
		FormView view = openBill(null);
		FlexEdit flex = (FlexEdit) view.getControl("auxprop");
		// click sends showFlexible with row r, key k and flexMeta, whose field ids are $$ plus the
		// field key, two underscores and the property key; it also stores 0 in the page cache
		// under auxprop__initflexmodel.
		flex.click();
		Map<String, Object> shown = arg(calls(view).get("showFlexible").get(0));
		assertEquals(0, shown.get("r"));
		assertEquals("auxprop", shown.get("k"));
		assertEquals(Arrays.asList("$$auxprop__f0001", "$$auxprop__f0002"), fieldIds(shown.get("flexMeta")));
		assertEquals("0", view.getPageCache().get("auxprop__initflexmodel"));
		// the color picker's list filters, as the client gets them for its own search
		flex.getFlexItemFilter("f0001", "flexfilter");
		// getFlexItemFilter queues its result under the action name passed in, with a JSON array
		// string as the first parameter.
		String filters = (String) Views.actions(view, "flexfilter").get(0).get(0);
		assertTrue(filters.contains("enable") && filters.startsWith("["), filters);

		IDataModel panel = flex.getFlexModel();
		// The panel holds a basedata object for f0001, with pk 2001, and plain text for f0002; the
		// edit is cached with updateCache before the close.
		assertEquals(2001L, ((DynamicObject) panel.getValue("$$auxprop__f0001")).getPkValue());
		panel.setValue("$$auxprop__f0002", "boxed");
		panel.updateCache();
		// Closing echoes the row map in closeFlexible, writes the JSON with 2001 and the new text,
		// and removes the page cache key.
		flex.tryCloseFlexible(row(0));
		assertEquals(row(0), arg(calls(view).get("closeFlexible").get(0)));
		assertEquals("{\"f0001\":2001,\"f0002\":\"boxed\"}", flexValue(view, 0));
		assertNull(view.getPageCache().get("auxprop__initflexmodel"));

		// a flex form closing with the id of a flex value record
		flex.closedCallBack(new ClosedCallBackEvent(view, "flexform", 2));
		// The record with id 2 replaces the whole value, so f0002 is dropped and only f0001 2002
		// is left.
		assertEquals("{\"f0001\":2002}", flexValue(view, 0));
	}

	@Test
	void aStoredKeyNoLongerAFlexPropertyLeavesTheOthersSet() {
		FormView view = openBill(null);
		((DynamicObject) view.getModel().getValue("auxprop", 0)).set("value",
				"{\"f0000\":\"old\",\"f0001\":2001,\"f0002\":\"gift wrap\"}");
		// The stored f0000 is not a panel property and is skipped, while f0001 and f0002 still
		// load into the panel.
		FlexEdit flex = (FlexEdit) view.getControl("auxprop");
		flex.click();
		IDataModel panel = flex.getFlexModel();
		assertEquals(2001L, ((DynamicObject) panel.getValue("$$auxprop__f0001")).getPkValue());
		assertEquals("gift wrap", panel.getValue("$$auxprop__f0002"));
	}

	@Test
	void closingThePanelWithoutItsMustInputColorShowsTheSaveError() {
		FormView view = openBill(null);
		FlexEdit flex = (FlexEdit) view.getControl("auxprop");
		flex.click();
		IDataModel panel = flex.getFlexModel();
		// With the must-input color cleared the save fails: the notification names row 1, the row
		// index 0 plus one, and the stored JSON stays as before.
		panel.setValue("$$auxprop__f0001", null);
		panel.updateCache();
		flex.tryCloseFlexible(row(0));
		assertEquals("弹性域数据保存错误,row=1。错误信息：“颜色”必须录入。",
				Views.action(view, "ShowNotificationMsg").get("content"));
		assertEquals("{\"f0001\":2001,\"f0002\":\"gift wrap\"}", flexValue(view, 0));
	}

	@Test
	void bindingShowsSplitColumnsAndTheirLockStates() {
		FormView view = openBill(null);
		Map<String, List<List<Object>>> calls = calls(view);
		// Binding the grid sends one setColProp on auxprop children listing the three split
		// columns, each with l set to 55.
		List<Object> colProp = calls.get("setColProp").get(0);
		assertEquals(Arrays.asList("auxprop", "children"), colProp.subList(0, 2));
		List<Object> dataIndexes = new ArrayList<>();
		for (Object item : (List<?>) colProp.get(2)) {
			dataIndexes.add(((Map<?, ?>) item).get("dataIndex"));
			assertEquals(55, ((Map<?, ?>) item).get("l"));
		}
		assertEquals(Arrays.asList("$$auxprop__f0001", "$$auxprop__f0002", "$$auxprop__f0003"), dataIndexes);
		// Each row unlocks only the columns its own properties use: row 0 gets f0001 and f0002,
		// row 1 gets f0001 and f0003.
		assertEquals(Arrays.asList(lock(0, "$$auxprop__f0001", "$$auxprop__f0002"),
				lock(1, "$$auxprop__f0001", "$$auxprop__f0003")), args(calls.get("flexSplitLock")));
		Map<?, ?> row1 = (Map<?, ?>) bindingValue(view, 1);
		// A split column's binding value is an array whose second item is the display text, Medium
		// for row 1's size.
		assertEquals("Medium", ((Object[]) row1.get("$$auxprop__f0003"))[1]);

		// bound twice in one request, the grid still gets its split columns once
		view.updateView("entryentity");
		view.updateView("entryentity");
		assertEquals(1, calls(view).get("setColProp").size());

		// the whole entry refreshed: every row reset, then each row's own columns unlocked
		FlexEdit flex = (FlexEdit) view.getControl("auxprop");
		flex.splitUnlock(new BindingContext(view.getModel().getDataEntity(), -1));
		// The expected list is compared in order, so the reset for row -1 must come before the
		// per-row unlocks.
		assertEquals(Arrays.asList(Collections.singletonMap("r", -1), lock(0, "$$auxprop__f0001", "$$auxprop__f0002"),
				lock(1, "$$auxprop__f0001", "$$auxprop__f0003")), args(calls(view).get("flexSplitLock")));

		// viewing the bill locks the field (lock 4): no row unlocks a split column
		for (Map<String, Object> state : args(calls(openBill("2")).get("flexSplitLock"))) {
			// A missing or an empty k both count as no split column unlocked.
			assertTrue(state.get("k") == null || ((List<?>) state.get("k")).isEmpty(), state.toString());
		}
	}

	@Test
	void batchInputFillsNewRowsWithTheReturnedFlexValues() {
		FormView view = openBill(null);
		FlexEdit flex = (FlexEdit) view.getControl("auxprop");
		// batchInput opens bos_flex_batchinput with a fixed size of 290 by 252 pixels.
		flex.batchInput();
		Map<String, Object> form = arg(Views.actions(view, "showForm").get(0));
		assertEquals("bos_flex_batchinput", form.get("formId"));
		assertEquals("290px", form.get("width"));
		assertEquals("252px", form.get("height"));

		// A null return adds nothing, so the entry keeps its 2 rows.
		flex.closedCallBack(new ClosedCallBackEvent(view, "batchInput", null));
		assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
		// Two returned ids give 3 rows, listed in order as item number and stored JSON; the first
		// row now holds record 2's value, and selectRows gets 1 as its second argument.
		flex.closedCallBack(new ClosedCallBackEvent(view, "batchInput", Arrays.asList(2L, 3L)));
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
			rows.add(((DynamicObject) row.get("item")).getString("number") + " "
					+ ((DynamicObject) row.get("auxprop")).getString("value"));
		}
		assertEquals(Arrays.asList("M001 {\"f0001\":2002}", "M001 {\"f0001\":2002,\"f0003\":6012}",
				"M003 {\"f0001\":2002,\"f0003\":6012}"), rows);
		assertEquals(1, arg2(calls(view).get("selectRows").get(0)));
	}

	private static Object bindingValue(FormView view, int row) {
		FlexEdit flex = (FlexEdit) view.getControl("auxprop");
		DynamicObject data = view.getModel().getEntryEntity("entryentity").get(row);
		// The context carries the row's type, data and index, unlike the whole-entry context with
		// row -1 used for splitUnlock.
		return flex.getBindingValue(new BindingContext(data.getDataEntityType(), data, row));
	}

	static FormView openBill(String status) {
		// Same as FieldEditTest.openBill but on bill 3, whose auxprop data these tests rely on.
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		open.put("pkId", "3");
		if (status != null) {
			open.put("Status", status);
		}
		return Views.open(open);
	}

	static String flexValue(IFormView view, int row) {
		// The value is compared as a raw JSON string, so key order matters in every assert.
		return ((DynamicObject) view.getModel().getValue("auxprop", row)).getString("value");
	}

	static Map<String, Object> row(int row) {
		// Returns a new HashMap on each call, which compares equal to the row map echoed back in
		// closeFlexible.
		return new HashMap<>(Collections.singletonMap("r", row));
	}

	/** The arguments of the control method calls of the actions taken now, by method. */
	@SuppressWarnings("unchecked")
	static Map<String, List<List<Object>>> calls(IFormView view) {
		Map<String, List<List<Object>>> calls = new HashMap<>();
		for (List<Object> p : Views.actions(view, "InvokeControlMethod")) {
			Map<String, Object> call = (Map<String, Object>) p.get(0);
			// Calls of one method keep their queue order, so get(0) is the first call.
			calls.computeIfAbsent((String) call.get("methodname"), m -> new ArrayList<>())
					.add((List<Object>) call.get("args"));
		}
		return calls;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> arg(List<Object> args) {
		return (Map<String, Object>) args.get(0);
	}

	private static Object arg2(List<Object> args) {
		return args.get(1);
	}

	private static List<Map<String, Object>> args(List<List<Object>> calls) {
		List<Map<String, Object>> args = new ArrayList<>();
		for (List<Object> call : calls) {
			args.add(arg(call));
		}
		return args;
	}

	/**
	 * Builds an expected flexSplitLock argument: the unlocked data indexes under k and the row
	 * under r.
	 */
	private static Map<String, Object> lock(int row, String... dataIndexes) {
		Map<String, Object> state = new HashMap<>();
		state.put("k", Arrays.asList(dataIndexes));
		state.put("r", row);
		return state;
	}

	private static List<Object> fieldIds(Object flexMeta) {
		List<Object> ids = new ArrayList<>();
		// flexMeta's first item is a fieldset, and the fieldset's own items are the fields, each
		// with an id.
		Map<?, ?> fieldset = (Map<?, ?>) ((List<?>) ((Map<?, ?>) flexMeta).get("items")).get(0);
		for (Object field : (List<?>) fieldset.get("items")) {
			ids.add(((Map<?, ?>) field).get("id"));
		}
		return ids;
	}
}
