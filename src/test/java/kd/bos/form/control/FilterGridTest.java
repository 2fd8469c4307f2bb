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
import kd.bos.exception.KDBizException;
import kd.bos.form.Views;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * J28: the filter grid of the sample list of the demo bill.
 */
public class FilterGridTest {
	private FormView view;
	private FilterGrid grid;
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
		bound = (List<Map<String, Object>>) arg(invoked("createFilterColumns")).get("filterColumns");
		grid = (FilterGrid) view.getControl("filtergrid");
	}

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
		assertEquals(Arrays.asList("billno", "bizdate", "amount", "customer.name"), fields);
		assertNotNull(bound.get(1).get("today"));
		assertEquals("bd_customer", bound.get(3).get("entityId"));

		// the amount row has no valid value and is dropped
		grid.postBack(Arrays.asList(row("billno", "59", "B0"), row("amount", "17", " ")));
		// a grid of a later request reads the condition from the page cache
		FilterGrid later = new FilterGrid();
		later.setKey("filtergrid");
		later.setView(view);
		List<SimpleFilterRow> rows = later.getFilterGridState().getFilterCondition().getFilterRow();
		assertEquals(1, rows.size());
		assertEquals("billno", rows.get(0).getFieldName());
		assertEquals("B0", rows.get(0).getValue().get(0).getValue());

		FilterCondition condition = new FilterCondition();
		FilterValue value = new FilterValue();
		value.setValue("Acme");
		condition.addFilterRow(new SimpleFilterRow("(", "67", "customer.name", ")", "and", Arrays.asList(value)));
		grid.SetValue(condition);
		Map<String, Object> sent = invoked("loadCommonConditions");
		Map<String, Object> first = ((List<Map<String, Object>>) ((List<Object>) sent.get("args")).get(0)).get(0);
		assertEquals("customer.name", first.get("fieldName"));
		assertEquals(Collections.singletonList("Acme"), first.get("value"));
		assertEquals("customer.name", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
	}

	@Test
	public void f7ClickOpensTheListAndTheCloseCallbackSendsThePickedRecords() {
		grid.postBack(Arrays.asList(row("billno", "67", "B001"), withIds(row("customer.name", "67", "x"), 1002L)));
		grid.f7Click("bd_customer", "customer.name", "67", 0, 1);
		Map<String, Object> shown = Views.action(view, "showForm");
		assertEquals("bd_customer", shown.get("billFormId"));
		FormView list = (FormView) view.getView((String) shown.get("pageId"));
		ListShowParameter parameter = (ListShowParameter) list.getFormShowParameter();
		assertEquals(1002L, parameter.getListSelectedRowCollection().get(0).getPrimaryKeyValue());
		assertEquals("bd_customer$0$1$name$customer.name$", parameter.getCloseCallBack().getActionId());

		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(new ListSelectedRow(1003L, false));
		list.returnDataToParent(rows);
		list.close();
		Map<String, Object> meta = arg(invoked(parentActions(list), "setF7Value"));
		assertEquals(Collections.singletonList("1003"), meta.get("baseDataIds"));
		assertEquals(Collections.singletonList("Summit Office Supply"), meta.get("value"));
		assertEquals(1, meta.get("rowIndex"));
	}

	/** The actions of the parent sent along with those of the closed child. */
	@SuppressWarnings("unchecked")
	private static List<Object> parentActions(FormView child) {
		return (List<Object>) Views.action(child, "sendDynamicFormAction").get("actions");
	}

	private static Map<String, Object> withIds(Map<String, Object> row, Object... ids) {
		row.put("baseDataIds", Arrays.asList(ids));
		return row;
	}
}
