/*
 * Exercises the entry grid of the stored demo bill with pkId "1", whose entry has 12 rows shown
 * five to a page. Each test reopens the bill through Views.open and takes the grid control
 * "entryentity". The helpers read the client actions the view queued, and the tests rely on each
 * getActionResult call returning only the actions since the previous call. The tests cover paging,
 * row selection, the bottom totals by summary kind and currency format, batched loading with a
 * confirm before unsaved rows are dropped, and saving column widths per user.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.list.SummaryType;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.Views;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.userconfig.UserConfigQuery;

class EntryGridTest {
	/**
	 * Reset by openStoredBill before each test, and again inside the batch test after the page
	 * size property is set.
	 */
	private FormView view;
	private EntryGrid grid;

	@BeforeEach
	void openStoredBill() {
		Views.login();
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		open.put("pkId", "1");
		view = Views.open(open);
		grid = (EntryGrid) view.getControl("entryentity");
	}

	@Test
	void bindsPagesSelectsRowsAndSumsTheAmount() {
		List<Object> actions = view.getActionResult();
		Map<String, Object> data = entryData(actions, "entryentity");
		// 12 rows at five per page give ceil(12 / 5) = 3 pages; the first page lists the first
		// five materials, and the bottom sum of lineamount over all 12 rows is 218.30.
		assertEquals(1, data.get("pageindex"));
		assertEquals(3, data.get("pagecount"));
		assertEquals(12, data.get("rowcount"));
		assertEquals(Arrays.asList("Copy paper A4", "Stapler", "Ballpoint pens", "Envelopes C5", "Sticky notes"),
				column(data, "material"));
		assertEquals("218.30", floatBottom(actions).get("lineamount"));

		grid.next();
		data = entryData(view.getActionResult(), "entryentity");
		assertEquals(2, data.get("pageindex"));
		assertEquals("Binder clips", column(data, "material").get(0));
		// Row numbers in the data are 0-based over the whole entry, so page 2 starts at row 5.
		assertEquals(5, ((List<?>) ((List<?>) data.get("rows")).get(0)).get(0));

		List<List<Integer>> heard = new ArrayList<>();
		// The listener records each new selection so the test can check it fires once with the
		// posted rows.
		grid.addSelectRowsListener(e -> heard.add(e.getNewRows()));
		Map<String, Object> state = new HashMap<>();
		state.put("selRows", Arrays.asList(6, 7));
		state.put("row", 6);
		// The posted state selects rows 6 and 7 and makes 6 the current entry row of the model.
		grid.postBack(state);
		assertEquals(Arrays.asList(Arrays.asList(6, 7)), heard);
		assertTrue(Arrays.equals(new int[] { 6, 7 }, grid.getSelectRows()));
		assertEquals(6, view.getModel().getEntryCurrentRowIndex("entryentity"));
		// Discards the actions so far, so the next read holds only the total after the edit.
		view.getActionResult();

		((FieldEdit) view.getControl("lineamount")).postBack(new BigDecimal("50.00"), 6, -1);
		assertEquals("223.30", floatBottom(view.getActionResult()).get("lineamount"));
	}

	@Test
	void pageIndexStaysWithinThePages() {
		List<String> pagerClicks = new ArrayList<>();
		// Records index/rows of each pager event; of the three calls below only the page-rows
		// change is expected to raise one, at page 1 with 10 rows.
		grid.addPagerClickListener(e -> pagerClicks.add(e.getCurrentPageIndex() + "/" + e.getPageRows()));
		view.getActionResult();
		// Going back from page 1 stays on page 1.
		grid.previous();
		assertEquals(1, entryData(view.getActionResult(), "entryentity").get("pageindex"));
		// Index 9 is past the last of 3 pages and is held at 3, which shows rows 10 and 11.
		grid.setPageIndex(9);
		Map<String, Object> data = entryData(view.getActionResult(), "entryentity");
		assertEquals(3, data.get("pageindex"));
		assertEquals(Arrays.asList("Scissors", "Tape dispenser"), column(data, "material"));

		// Ten rows per page leave ceil(12 / 10) = 2 pages, with the index back at 1.
		grid.setPageRows(10);
		data = entryData(view.getActionResult(), "entryentity");
		assertEquals(Arrays.asList(1, 2, 10), Arrays.asList(data.get("pageindex"), data.get("pagecount"), data.get("pagerows")));
		assertEquals(Arrays.asList("1/10"), pagerClicks);
	}

	@Test
	void aLargeEntryIsReadInBatchesAndUnsavedChangesAskBeforeAnotherIs() {
		// Limits the model to five entry rows in memory at a time; openStoredBill runs again so
		// the view opens under this limit, and finally clears the property for other tests.
		System.setProperty("demo." + FormDataModel.ENTRY_PAGE_SIZE, "5");
		try {
			openStoredBill();
			assertEquals(5, view.getModel().getEntryEntity("entryentity").size());
			grid.next();
			Map<String, Object> data = entryData(view.getActionResult(), "entryentity");
			// The grid still counts all 12 rows although the model holds only one batch.
			assertEquals(Arrays.asList(2, 12), Arrays.asList(data.get("pageindex"), data.get("rowcount")));
			assertEquals("Binder clips", column(data, "material").get(0));

			// Changes qty on row 6 of the second page, leaving an unsaved change in the loaded
			// batch.
			view.getModel().setValue("qty", 11, 6);
			view.getActionResult();
			grid.next();
			List<Object> actions = view.getActionResult();
			// Paging away now asks for confirmation first and sends no entry data.
			assertTrue(actions.toString().contains("showConfirm"));
			assertNull(entryData(actions, "entryentity"));
			// Answering Cancel under the callback id "cp3" keeps the grid on page 2 and sends the
			// pagination info back.
			view.confirmCallBack("cp3", MessageBoxResult.Cancel.getValue());
			Map<String, Object> pagination = (Map<String, Object>) call(view.getActionResult(), "updatePaginationInfo").get(0);
			assertEquals(2, pagination.get("pageindex"));

			grid.next();
			view.getActionResult();
			// Answering Yes lets the pending next go ahead, loading page 3 with rows 10 and 11.
			view.confirmCallBack("cp3", MessageBoxResult.Yes.getValue());
			data = entryData(view.getActionResult(), "entryentity");
			assertEquals(Arrays.asList("Scissors", "Tape dispenser"), column(data, "material"));
		} finally {
			System.clearProperty("demo." + FormDataModel.ENTRY_PAGE_SIZE);
		}
	}

	@Test
	void aColumnTotalsAsItsSummaryKindSays() throws ReflectiveOperationException {
		DecimalEdit amount = (DecimalEdit) view.getControl("lineamount");
		// the kind is read from the metadata; set here on the sample column
		Field summary = DecimalEdit.class.getDeclaredField("summary");
		// The private int field is opened by reflection and set to each kind's value before
		// rebinding.
		summary.setAccessible(true);
		List<Object> totals = new ArrayList<>();
		for (SummaryType kind : new SummaryType[] { SummaryType.MAX, SummaryType.MIN, SummaryType.AVG }) {
			summary.setInt(amount, kind.getValue());
			view.getActionResult();
			// Rebinding recomputes the bottom totals for the current kind; the actions before it
			// were discarded so floatBottom reads this bind's totals.
			grid.bindData(null);
			totals.add(floatBottom(view.getActionResult()).get("lineamount"));
		}
		// With row 6 at 45.00 the maximum is 45.00, and the smallest line is 0.00.
		assertEquals(Arrays.asList("45.00", "0.00", "18.20"), totals);
	}

	@Test
	void anAmountTotalTakesTheFormatOfTheUserOfTheRequest() throws ReflectiveOperationException {
		// A minimal currency object holding just the sign and amount precision that the summary
		// formats with.
		DynamicObjectType currencyType = new DynamicObjectType("bd_currency");
		currencyType.registerProperty(new DynamicSimpleProperty("sign", false));
		currencyType.registerProperty(new DynamicSimpleProperty("amtprecision", false));
		DynamicObject currency = new DynamicObject(currencyType);
		currency.set("sign", "$");
		currency.set("amtprecision", 2);
		assertEquals("$1,234.50", amountTotal(currency));
		// a later request of another user on the same thread
		RequestContext.get().setUserId("2");
		// Same currency, another user: the thousands and decimal marks swap, so the format follows
		// the user of the request at each call.
		assertEquals("$1.234,50", amountTotal(currency));
	}

	/** The bottom value of an amount column summing to 1234.5 in the currency, as the grid formats it. */
	private static String amountTotal(DynamicObject currency) throws ReflectiveOperationException {
		// EntrySummary is a nested class the test cannot reach directly, so it is created and
		// driven through reflection, with setAccessible on each member.
		Class<?> summaryClass = Class.forName(EntryGrid.class.getName() + "$EntrySummary");
		Constructor<?> create = summaryClass.getDeclaredConstructor();
		create.setAccessible(true);
		Object summary = create.newInstance();
		Method setControlDynObj = summaryClass.getMethod("setControlDynObj", DynamicObject.class);
		setControlDynObj.setAccessible(true);
		setControlDynObj.invoke(summary, currency);
		Method setSum = summaryClass.getMethod("setFloatButtomSumValue", BigDecimal.class);
		setSum.setAccessible(true);
		setSum.invoke(summary, new BigDecimal("1234.5"));
		Method format = summaryClass.getDeclaredMethod("getFormatValue", DecimalEdit.class, int.class);
		format.setAccessible(true);
		// Formats the sum 1234.5 for an AmountEdit column; with amtprecision 2 it shows two
		// decimals.
		return (String) format.invoke(summary, new AmountEdit(), 1);
	}

	@Test
	void summaryIsLeftEmptyWithoutRowsAndAGridNeedsItsEntry() {
		// With all entry rows deleted the bottom total is an empty string, not 0.00.
		view.getModel().deleteEntryData("entryentity");
		view.getActionResult();
		grid.bindData(null);
		assertEquals("", floatBottom(view.getActionResult()).get("lineamount"));

		// A grid without an entry key cannot bind and raises KDBizException.
		grid.setEntryKey(null);
		assertThrows(KDBizException.class, () -> grid.bindData(null));
	}

	@Test
	void columnWidthsAreSavedForTheUserByView() throws Exception {
		Map<String, Object> widths = new HashMap<>();
		widths.put("v1", "{material:200}");
		// Saving twice under the same view key "v1" must replace the width, so the stored setting
		// holds 150 and no longer 200.
		grid.saveGridViewWidth(widths);
		widths.put("v1", "{material:150}");
		grid.saveGridViewWidth(widths);
		String saved = new UserConfigQuery()
				.getUserConfig(view.getFormShowParameter().getSettingKey(), RequestContext.get().getCurrUserId())
				.getSetting();
		assertTrue(saved.contains("150") && !saved.contains("200"), saved);
		// Removes the saved setting so it does not carry into later tests of the same user.
		new UserConfigQuery().deleteUserConfig(view.getFormShowParameter().getSettingKey(),
				RequestContext.get().getCurrUserId());
	}

	/** The data of the entry last sent to the client, or null. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> entryData(List<Object> actions, String key) {
		// Keeps the last match, so a later bind in the same batch wins over an earlier one.
		Map<String, Object> data = null;
		for (Object action : actions) {
			Map<String, Object> a = (Map<String, Object>) action;
			List<Object> p = (List<Object>) a.get("p");
			if ("setEntryProperty".equals(a.get("a")) && key.equals(p.get(0)) && "data".equals(p.get(1))) {
				data = (Map<String, Object>) p.get(2);
			}
		}
		return data;
	}

	/** The arguments of the last call of the client method, or null. */
	@SuppressWarnings("unchecked")
	static List<Object> call(List<Object> actions, String method) {
		List<Object> args = null;
		for (Object action : actions) {
			Map<String, Object> a = (Map<String, Object>) action;
			// Client method calls arrive as InvokeControlMethod actions whose first parameter
			// holds the method name and its args.
			if ("InvokeControlMethod".equals(a.get("a"))) {
				Map<String, Object> c = (Map<String, Object>) ((List<Object>) a.get("p")).get(0);
				if (method.equals(c.get("methodname"))) {
					args = (List<Object>) c.get("args");
				}
			}
		}
		return args;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> floatBottom(List<Object> actions) {
		// Takes the first argument of the last setFloatButtomData call, the map of bottom totals
		// by field key.
		return (Map<String, Object>) call(actions, "setFloatButtomData").get(0);
	}

	@SuppressWarnings("unchecked")
	static List<Object> column(Map<String, Object> data, String key) {
		// dataindex maps a field key to its position inside each row list.
		int index = ((Map<String, Integer>) data.get("dataindex")).get(key);
		List<Object> values = new ArrayList<>();
		for (Object row : (List<Object>) data.get("rows")) {
			values.add(((List<Object>) row).get(index));
		}
		return values;
	}
}
