/*
 * Drives the filter grid "filtergrid" of the sample list of demo_bill: open logs in, opens the
 * list and reads the bound columns from its createFilterColumns call. Rows posted by the client
 * become the grid's filter condition, which a fresh grid of a later request reads back from the
 * page cache. F7 and value clicks open a child form, and closing that child sends the picked
 * values back among the parent actions, where parentActions finds them. Plugin listeners can
 * cancel or replace each step, while unknown fields, custom compare types and the entity and field
 * keys decide what is kept.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.Views;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * The filter grid of the sample list of the demo bill.
 */
public class FilterGridTest {
	private FormView view;
	private FilterGrid grid;
	/**
	 * The filter column maps as first sent to the client, each with its fieldName.
	 */
	private List<Map<String, Object>> bound;

	@BeforeEach
	@SuppressWarnings("unchecked")
	public void open() {
		Views.login();
		Map<String, Object> open = new HashMap<>();
		open.put("type", "list");
		open.put("billFormId", "demo_bill");
		open.put("formId", "demo_billlist");
		view = Views.open(open);
		// The columns come from the first argument of the createFilterColumns call made while
		// opening the list.
		bound = (List<Map<String, Object>>) arg(invoked("createFilterColumns")).get("filterColumns");
		grid = (FilterGrid) view.getControl("filtergrid");
	}

	/**
	 * Builds one posted filter row; the values go into a mutable list in the order given.
	 */
	private static Map<String, Object> row(String fieldName, String compareType, Object... values) {
		Map<String, Object> row = new HashMap<>();
		row.put("fieldName", fieldName);
		row.put("compareType", compareType);
		row.put("value", new ArrayList<>(Arrays.asList(values)));
		return row;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> arg(Map<String, Object> call) {
		return (Map<String, Object>) ((List<Object>) call.get("args")).get(0);
	}

	private Map<String, Object> invoked(String methodName) {
		return invoked(view.getActionResult(), methodName);
	}

	/** The call of the grid's client method among the actions. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> invoked(List<Object> actions, String methodName) {
		// Returns the first matching call and fails the test if none was sent; every action's
		// first parameter is read as a map before its name is checked.
		for (Object action : actions) {
			Map<String, Object> a = (Map<String, Object>) action;
			Map<String, Object> call = (Map<String, Object>) ((List<Object>) a.get("p")).get(0);
			if ("InvokeControlMethod".equals(a.get("a")) && methodName.equals(call.get("methodname"))) {
				return call;
			}
		}
		throw new AssertionError(methodName + " not invoked");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void columnsFromTheEntityAndPostedRowsBecomeTheCondition() {
		List<String> fields = new ArrayList<>();
		for (Map<String, Object> column : bound) {
			fields.add((String) column.get("fieldName"));
		}
		// The first four columns follow the entity: header fields, then the basedata name as the
		// path "customer.name".
		assertEquals(Arrays.asList("billno", "bizdate", "amount", "customer.name"), fields.subList(0, 4));
		// The date column carries a value for today, and the basedata column names its entity
		// bd_customer.
		assertNotNull(bound.get(1).get("today"));
		assertEquals("bd_customer", bound.get(3).get("entityId"));

		// the amount row has no valid value and is dropped
		grid.postBack(Arrays.asList(row("billno", "59", "B0"), row("amount", "17", " ")));
		// a grid of a later request reads the condition from the page cache
		List<SimpleFilterRow> rows = fresh().getFilterGridState().getFilterCondition().getFilterRow();
		// Only the billno row survives the post.
		assertEquals(1, rows.size());
		assertEquals("billno", rows.get(0).getFieldName());
		assertEquals("B0", rows.get(0).getValue().get(0).getValue());

		FilterCondition condition = new FilterCondition();
		FilterValue value = new FilterValue();
		value.setValue("Acme");
		condition.addFilterRow(new SimpleFilterRow("(", "67", "customer.name", ")", "and", Arrays.asList(value)));
		// Setting a condition from code sends it to the client as loadCommonConditions, with each
		// row's values flattened to a plain list, and also replaces the grid state.
		grid.SetValue(condition);
		Map<String, Object> sent = invoked("loadCommonConditions");
		Map<String, Object> first = ((List<Map<String, Object>>) ((List<Object>) sent.get("args")).get(0)).get(0);
		assertEquals("customer.name", first.get("fieldName"));
		assertEquals(Collections.singletonList("Acme"), first.get("value"));
		assertEquals("customer.name", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
	}

	@Test
	public void f7ClickOpensTheListAndTheCloseCallbackSendsThePickedRecords() {
		// The posted customer row carries base data id 1002, which must come back as the
		// preselected row of the list.
		grid.postBack(Arrays.asList(row("billno", "67", "B001"), withIds(row("customer.name", "67", "x"), 1002L)));
		// The last two arguments return as clientType and rowIndex in the value sent back, here 0
		// and row 1.
		grid.f7Click("bd_customer", "customer.name", "67", 0, 1);
		Map<String, Object> shown = Views.action(view, "showForm");
		assertEquals("bd_customer", shown.get("billFormId"));
		FormView list = (FormView) view.getView((String) shown.get("pageId"));
		ListShowParameter parameter = (ListShowParameter) list.getFormShowParameter();
		assertEquals(1002L, parameter.getListSelectedRowCollection().get(0).getPrimaryKeyValue());
		// The callback id joins the entity, the two numbers from the click, the display property
		// name and the field path with "$".
		assertEquals("bd_customer$0$1$name$customer.name$", parameter.getCloseCallBack().getActionId());

		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(new ListSelectedRow(1003L, false));
		// Returning a pick and closing the list runs the callback; id 1003 comes back as the
		// string "1003" with the customer's name, for row 1.
		list.returnDataToParent(rows);
		list.close();
		Map<String, Object> meta = arg(invoked(parentActions(list), "setF7Value"));
		assertEquals(Collections.singletonList("1003"), meta.get("baseDataIds"));
		assertEquals(Collections.singletonList("Summit Office Supply"), meta.get("value"));
		assertEquals(1, meta.get("rowIndex"));
	}

	@Test
	public void aReferencedBillOpensTheF7ListOfItsBillAndThePickedBillsComeBackByNumber() {
		// The last bound column is a field of a referenced bill, named by its path.
		String refbill = (String) bound.get(bound.size() - 1).get("fieldName");
		assertEquals("refbill.billno", refbill);
		// With no entity given, the grid opens the lookup list bos_listf7 over the referenced
		// bill's form demo_srcbill.
		grid.f7Click(null, refbill, "67", 0, 0);
		Map<String, Object> shown = Views.action(view, "showForm");
		assertEquals("bos_listf7", shown.get("formId"));
		assertEquals("demo_srcbill", shown.get("billFormId"));
		FormView list = (FormView) view.getView((String) shown.get("pageId"));
		assertTrue(((ListShowParameter) list.getFormShowParameter()).isLookUp());

		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(new ListSelectedRow(701L, false));
		rows.add(new ListSelectedRow(703L, false));
		list.returnDataToParent(rows);
		list.close();
		// Both picked bills come back in pick order, ids as strings and values as their bill
		// numbers.
		Map<String, Object> meta = arg(invoked(parentActions(list), "setF7Value"));
		assertEquals(Arrays.asList("701", "703"), meta.get("baseDataIds"));
		assertEquals(Arrays.asList("SO-0001", "SO-0003"), meta.get("value"));
	}

	/** The actions of the parent sent along with those of the closed child. */
	@SuppressWarnings("unchecked")
	private static List<Object> parentActions(FormView child) {
		// Closing a child queues a sendDynamicFormAction whose "actions" entry holds the actions
		// meant for the parent.
		return (List<Object>) Views.action(child, "sendDynamicFormAction").get("actions");
	}

	/**
	 * Adds the base data ids a client posts with a picked F7 row.
	 */
	private static Map<String, Object> withIds(Map<String, Object> row, Object... ids) {
		row.put("baseDataIds", Arrays.asList(ids));
		return row;
	}

	@Test
	public void valueClickOpensTheTextFormWhoseTextComesBackAsValues() {
		// The billno row holds two lines; clicking its value opens the text form bos_multitext
		// with that text as its params.
		grid.postBack(Arrays.asList(row("amount", "17", "5"), row("billno", "59", "B1\nB2")));
		grid.fieldValueClick(null, "billno", "59", 0, 1);
		Map<String, Object> shown = Views.action(view, "showForm");
		assertEquals("bos_multitext", shown.get("formId"));
		FormView text = (FormView) view.getView((String) shown.get("pageId"));
		assertEquals(Arrays.asList("B1\nB2"), text.getFormShowParameter().getCustomParam("params"));

		// The returned text is split at commas and line breaks, so "a,b\nc" gives a, b and c for
		// row 1.
		text.returnDataToParent("a,b\nc");
		text.close();
		Map<String, Object> meta = arg(invoked(parentActions(text), "setFieldValue"));
		assertArrayEquals(new String[] { "a", "b", "c" }, (String[]) meta.get("value"));
		assertEquals(1, meta.get("rowIndex"));

		grid.fieldValueClick(null, "billno", "59", 0, 1);
		text = (FormView) view.getView((String) Views.action(view, "showForm").get("pageId"));
		// Blank text comes back as an empty string rather than an empty array.
		text.returnDataToParent(" ");
		text.close();
		assertEquals("", arg(invoked(parentActions(text), "setFieldValue")).get("value"));
	}

	@Test
	public void listenersCancelOrAnswerInstead() {
		List<String> clicked = new ArrayList<>();
		// The listener records every field it sees and cancels only billno.
		grid.addFilterGridF7ClickEvents(e -> {
			clicked.add(e.getFieldName());
			e.setCancel("billno".equals(e.getFieldName()));
		});
		// a cancelled row is kept without the field check that would drop its empty value
		grid.postBack(Arrays.asList(row("billno", "67", " ")));
		assertEquals(1, grid.getFilterGridState().getFilterCondition().getFilterRow().size());
		grid.f7Click("bd_customer", "billno", "67", 0, 0);
		// The listener ran twice for billno: once while the row was posted and once for the click.
		assertEquals(Arrays.asList("billno", "billno"), clicked);

		// Cancelling before selection stops the list from opening, so no showForm action is sent.
		grid.addBeforeF7SelectListener(e -> e.setCancel(true));
		grid.f7Click("bd_customer", "customer.name", "67", 0, 0);
		assertTrue(Views.actions(view, "showForm").isEmpty());

		// Clearing the before-select listeners lets the next click open the list again.
		grid.setBeforeF7SelectListeners(new ArrayList<>());
		// A cancelling close listener replaces the picked values with its own; clientType 2 from
		// the click comes back unchanged.
		grid.addFilterGridF7CloseCallBackListeners(e -> {
			e.setCancel(true);
			e.getValues().add("chosen by the plugin");
		});
		grid.f7Click("bd_customer", "customer.name", "67", 2, 0);
		FormView list = (FormView) view.getView((String) Views.action(view, "showForm").get("pageId"));
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(new ListSelectedRow(1001L, false));
		list.returnDataToParent(rows);
		list.close();
		Map<String, Object> meta = arg(invoked(parentActions(list), "setF7Value"));
		assertEquals(Collections.singletonList("chosen by the plugin"), meta.get("value"));
		assertEquals(2, meta.get("clientType"));
	}

	@Test
	public void unknownFieldsFailAndTheCachesFollowTheEntityAndFieldKeys() {
		KDBizException e = assertThrows(KDBizException.class,
				() -> grid.postBack(Arrays.asList(row("nosuchfield", "67", "x"))));
		// The error names the entity and the field.
		assertEquals(BosErrorCode.fieldNotExist, e.getErrorCode());
		assertEquals("demo_bill: nosuchfield，错误代码: FIELDNOTEXISTS000013", e.getMessage());
		assertThrows(KDBizException.class, () -> grid.fieldValueClick(null, "nosuchfield", "67", 0, 0));
		assertThrows(KDBizException.class, () -> grid.f7Click("bd_customer", "nosuchfield", "67", 0, 0));

		// a compare type the field lacks is accepted once added for the field, one at a time too
		grid.addCustomCompareTypes("billno", CompareType.create("99", "like"));
		grid.addCustomCompareTypes("billno", CompareType.create("98", "not like"));
		grid.postBack(Arrays.asList(row("billno", "99", "B"), row("billno", "98", "C")));
		// The second row keeps its own custom type "98", so the second call added to the first
		// instead of replacing it.
		assertEquals("98", grid.getFilterGridState().getFilterCondition().getFilterRow().get(1).getCompareType());

		// the same entity number (any case) keeps the cached condition, another one clears it
		grid.setEntityNumber("DEMO_BILL");
		assertEquals(2, fresh().getFilterGridState().getFilterCondition().getFilterRow().size());
		grid.setEntityNumber("bd_customer");
		assertTrue(fresh().getFilterGridState().getFilterCondition().getFilterRow().isEmpty());

		// Field keys match regardless of case; only listed columns stay, in the order of the bound
		// columns rather than of the key list.
		grid.setFilterFieldKeys(Arrays.asList("AMOUNT", "billno"));
		grid.setFilterColumns(bound);
		List<Map<String, Object>> kept = fresh().getFilterColumns();
		assertEquals(Arrays.asList("billno", "amount"),
				Arrays.asList(kept.get(0).get("fieldName"), kept.get(1).get("fieldName")));
		assertEquals(2, kept.size());
	}

	/** A grid of a later request, reading its state from the page cache. */
	private FilterGrid fresh() {
		// The new grid has no state of its own, so whatever it reports comes from the page cache
		// of the view.
		FilterGrid later = new FilterGrid();
		later.setKey("filtergrid");
		later.setView(view);
		return later;
	}
}
