/*
 * Exercises the basedata picker fields of the sample bill: the header customer and the entry-row
 * linecustomer. The tests open the F7 list and feed a pick back through its close callback. They
 * set the value by number or by id, and run the fuzzy lookup, quick add and detail view. Listeners
 * hooked on the field check the events each path raises, and some of them cancel the path. Only
 * approved records in use can be picked, and any extra filters narrow that set further.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.Views;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * The basedata picker of the sample bill's customer (and its entry twin, linecustomer).
 */
public class BasedataEditTest {
	/**
	 * Reopened before each test, so listeners and filters added by one test never reach the next.
	 */
	private FormView view;

	@BeforeEach
	public void open() {
		Views.login();
		view = Views.open("demo_bill");
		// Reading the result right away keeps the opening's actions out of what each test
		// inspects.
		view.getActionResult();
	}

	@Test
	public void clickOpensTheF7ListAndItsCloseCallbackSetsTheValue() {
		BasedataEdit customer = (BasedataEdit) view.getControl("customer");
		List<Object> picked = new ArrayList<>();
		customer.addAfterF7SelectListener(e -> picked.add(e.getListSelectedRowCollection().get(0).getPrimaryKeyValue()));
		customer.click();

		Map<String, Object> shown = Views.action(view, "showForm");
		assertEquals("bd_customer", shown.get("billFormId"));
		assertEquals(true, shown.get("isf7"));
		FormView list = (FormView) view.getView((String) shown.get("pageId"));
		List<String> filters = new ArrayList<>();
		for (QFilter filter : ((ListShowParameter) list.getFormShowParameter()).getListFilterParameter().getQFilters()) {
			filters.add(filter.getProperty() + filter.getCP() + filter.getValue());
		}
		// The F7 list carries two built-in filters, in this order: enabled records and the
		// approved status.
		assertEquals(Arrays.asList("enable=1", "status=C"), filters);

		// Returning the rows and then closing the list is what runs the parent's close callback,
		// which writes the value and raises the after-select event.
		list.returnDataToParent(rows(1003L));
		list.close();
		assertEquals(1003L, ((DynamicObject) view.getModel().getValue("customer")).getPkValue());
		assertEquals(Collections.singletonList(1003L), picked);
	}

	@Test
	public void setByNumberOrIdFindsOnlyPickableRecords() {
		BasedataEdit customer = (BasedataEdit) view.getControl("customer");
		customer.setItemByNumber("C002");
		assertEquals("Blue Harbor Foods", customerName());
		view.updateView("customer");
		// The third argument of setFieldProperty is the value sent to the client, with the number
		// first and the name second.
		assertArrayEquals(new Object[] { "C002", "Blue Harbor Foods", null, null, null },
				(Object[]) Views.actions(view, "setFieldProperty").get(0).get(2));

		// unknown, not approved (C006) and not in use (C007) numbers clear the value
		for (String number : new String[] { "C009", "C006", "C007" }) {
			// Setting C002 first means each pass starts from a filled value, so the null proves
			// the bad number cleared it.
			customer.setItemByNumber("C002");
			customer.setItemByNumber(number);
			assertNull(view.getModel().getValue("customer"), number);
		}

		customer.setItemByIdFromClient(Collections.singletonList("1001"));
		assertEquals("Northwind Trading", customerName());
		// Id 1006 is not pickable, so setting it by id clears the value instead of setting it.
		customer.setItemByIdFromClient(Collections.singletonList("1006"));
		assertNull(view.getModel().getValue("customer"));
	}

	@Test
	public void beforeF7SelectFiltersOrCancels() {
		BasedataEdit customer = (BasedataEdit) view.getControl("customer");
		// Filters added in the before-select event also apply to setting by number, so C001, whose
		// name lacks "Harbor", is not found.
		customer.addBeforeF7SelectListener(e -> e.getCustomQFilters().add(new QFilter("name", "like", "%Harbor%")));
		customer.setItemByNumber("C001");
		assertNull(view.getModel().getValue("customer"));
		customer.setItemByNumber("C004");
		assertEquals("Harbor Lights Retail", customerName());

		// Both listeners stay in place; the cancel stops the F7 list from opening and also stops
		// the set by number, so the earlier value stays.
		customer.addBeforeF7SelectListener(e -> e.setCancel(true));
		customer.click();
		customer.setItemByNumber("C002");
		assertTrue(Views.actions(view, "showForm").isEmpty());
		assertEquals("Harbor Lights Retail", customerName());
	}

	@Test
	public void eachFilterSetOnTheFieldLimitsItsValues() {
		BasedataEdit customer = (BasedataEdit) view.getControl("customer");
		customer.setQFilter(new QFilter("name", "like", "%Harbor%"));
		// The two filters add up rather than replace each other: "Harbor Lights Retail" fails the
		// second one, while "Blue Harbor Foods" passes both.
		customer.setQFilter(new QFilter("name", "like", "%Blue%"));
		customer.setItemByNumber("C004");
		assertNull(view.getModel().getValue("customer"));
		customer.setItemByNumber("C002");
		assertEquals("Blue Harbor Foods", customerName());
	}

	@Test
	public void setByIdOnAnEntryRowTellsTheListenersThatRow() {
		IDataModel model = view.getModel();
		model.createNewEntryRow("entryentity");
		model.createNewEntryRow("entryentity");
		// Two rows are created and the second one is made current, so setting by id writes into
		// row 1 and the event reports row 1.
		model.setEntryCurrentRowIndex("entryentity", 1);
		BasedataEdit line = (BasedataEdit) view.getControl("linecustomer");
		List<Integer> rows = new ArrayList<>();
		line.addAfterF7SelectListener(e -> rows.add(e.getRow()));
		line.setItemByIdFromClient(Collections.singletonList("1002"));
		assertEquals(1002L, ((DynamicObject) model.getValue("linecustomer", 1)).getPkValue());
		assertEquals(Collections.singletonList(1), rows);
	}

	@Test
	public void fuzzySearchSendsTheMatchingPickableRecords() {
		BasedataEdit customer = (BasedataEdit) view.getControl("customer");
		// The listener may edit the matched rows before they are sent: with two matches for
		// "Harbor", it drops the second.
		customer.addBasedataFuzzySearchListener(e -> {
			if (e.getQueryData().size() > 1) {
				e.getQueryData().remove(1);
			}
		});
		// The first list element is the key and the second is the search text.
		customer.getLookUpList(Arrays.<Object>asList("k", " Harbor "));
		Map<String, Object> data = lookUpData();
		// Each row sent holds the number, the name and the primary key, and "next" false says
		// there is no further page.
		assertEquals(Collections.singletonList(Arrays.asList("C002", "Blue Harbor Foods", 1002L)), data.get("data"));
		assertEquals(false, data.get("next"));
		assertEquals(0, data.get("r"));

		customer.getLookUpList(Arrays.<Object>asList("k", "Draft"));
		// When nothing pickable matches, the client gets an empty list, not a missing entry.
		assertEquals(Collections.emptyList(), lookUpData().get("data"));
	}

	@Test
	public void quickAddNewNeedsTheNewPermission() {
		BasedataEdit customer = (BasedataEdit) view.getControl("customer");
		customer.quickAddNew("C010");
		Map<String, Object> shown = Views.action(view, "showForm");
		assertEquals("bd_customer", shown.get("formId"));
		// The quick-add form opens with show type 0 and takes the bill form id, not a list form
		// id.
		assertEquals(0, ((Map<?, ?>) shown.get("openStyle")).get("showType"));

		customer.addBeforeQuickAddNewListener(e -> e.setCancel(true));
		customer.quickAddNew("C010");
		assertTrue(Views.actions(view, "showForm").isEmpty());

		// User "2" lacks the create right on customers, so the attempt ends in a message and no
		// form opens.
		RequestContext.get().setUserId("2");
		customer.quickAddNew("C010");
		String actions = view.getActionResult().toString();
		assertTrue(actions.contains("无“客户”的“新增”权限，请联系管理员。"), actions);
		assertTrue(!actions.contains("showForm"), actions);
	}

	@Test
	public void viewDetailOpensThePickedRecord() {
		BasedataEdit customer = (BasedataEdit) view.getControl("customer");
		// With no value in the field there is nothing to show, so no form opens.
		customer.viewDetail(Collections.<String, Object>singletonMap("rowKey", 0));
		assertTrue(Views.actions(view, "showForm").isEmpty());

		customer.setItemByNumber("C002");
		List<Object> seen = new ArrayList<>();
		customer.addBeforeF7ViewDetailListener(e -> seen.add(e.getPkId()));
		customer.viewDetail(Collections.<String, Object>singletonMap("rowKey", 0));
		Map<String, Object> shown = Views.action(view, "showForm");
		assertEquals("bd_customer", shown.get("formId"));
		// The caption joins the entity's display name and the record's name with a hyphen.
		assertEquals("客户-Blue Harbor Foods", String.valueOf(shown.get("caption")));
		assertEquals(Collections.singletonList(1002L), seen);

		customer.addBeforeF7ViewDetailListener(e -> e.setCancel(true));
		customer.viewDetail(Collections.<String, Object>singletonMap("rowKey", 0));
		assertTrue(Views.actions(view, "showForm").isEmpty());
	}

	@Test
	public void batchF7FillsOneEntryRowPerPickAndResumesTheEvents() {
		IDataModel model = view.getModel();
		BasedataEdit line = (BasedataEdit) view.getControl("linecustomer");
		line.click();
		// The entry field has no row to write into yet, so clicking it opens nothing.
		assertTrue(Views.actions(view, "showForm").isEmpty(), "no F7 without an entry row");
		model.createNewEntryRow("entryentity");
		line.click();
		FormView list = (FormView) view.getView((String) Views.action(view, "showForm").get("pageId"));
		// Five picks fill five rows: the one created row takes the first, and new rows are added
		// for the other four, in pick order.
		list.returnDataToParent(rows(1001L, 1002L, 1003L, 1004L, 1005L));
		list.close();

		assertEquals(5, model.getEntryRowCount("entryentity"));
		for (int i = 0; i < 5; i++) {
			assertEquals(1001L + i, ((DynamicObject) model.getValue("linecustomer", i)).getPkValue());
		}
		List<Object> changed = new ArrayList<>();
		// This listener is added after the batch fill, so the single "qty" change proves that
		// change events fire again after the fill.
		model.addDataModelChangeListener(e -> changed.add(e.getProperty().getName()));
		model.setValue("qty", 2, 0);
		assertEquals(Collections.singletonList("qty"), changed);
	}

	/**
	 * Builds a selection as a list would return it, one row per key, in the order given.
	 */
	private static ListSelectedRowCollection rows(Long... pks) {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		for (Long pk : pks) {
			rows.add(new ListSelectedRow(pk, false));
		}
		return rows;
	}

	private String customerName() {
		DynamicObject customer = (DynamicObject) view.getModel().getValue("customer");
		// Null when the field is empty, so callers can assert a cleared value.
		return customer == null ? null : customer.getString("name");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> lookUpData() {
		Map<String, Object> invoke = Views.action(view, "InvokeControlMethod");
		return (Map<String, Object>) ((List<Object>) invoke.get("args")).get(0);
	}
}
