/*
 * Checks the bill-type field of the sample bill. On a new bill, picking a bill type first asks the
 * user to confirm the switch. Once confirmed, a bill type of the same form is set in place, while
 * a bill type with its own layout reopens the page in that layout. The tests also cover a stored
 * bill that refuses the change, a declined confirmation, and repeated or empty ids that skip the
 * question.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.Views;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class BillTypeEditTest {

	@BeforeEach
	void login() {
		Views.login();
	}

	/**
	 * A null pkId opens a new bill; any other value opens that stored bill.
	 */
	private static FormView open(String pkId) {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		if (pkId != null) {
			open.put("pkId", pkId);
		}
		FormView view = Views.open(open);
		view.getActionResult();
		return view;
	}

	private static Object billTypePk(IFormView view) {
		DynamicObject billType = (DynamicObject) view.getModel().getValue("billtype");
		return billType == null ? null : billType.getPkValue();
	}

	/**
	 * Sets the id as the client would, expects the "switchbilltype" confirmation, and answers it
	 * with the given result value.
	 */
	private static void choose(FormView view, Object billTypeId, int answer) {
		((BillTypeEdit) view.getControl("billtype")).setItemByIdFromClient(Arrays.asList(billTypeId));
		assertEquals("switchbilltype", Views.action(view, "showConfirm").get("id"));
		view.confirmCallBack("switchbilltype", answer);
	}

	@Test
	void newBillChoosesABillTypeAndSwitchesLayout() {
		FormView view = open(null);
		((BillTypeEdit) view.getControl("billtype")).click();
		Map<String, Object> list = Views.action(view, "showForm");
		assertEquals("bos_billtype", list.get("billFormId"));
		ListShowParameter listParameter = (ListShowParameter) view.getView((String) list.get("pageId"))
				.getFormShowParameter();
		QFilter byForm = listParameter.getListFilterParameter().getQFilters().get(0);
		// The F7 list is limited to the bill types whose billformid is this form.
		assertEquals("billformid = demo_bill", byForm.getProperty() + " " + byForm.getCP() + " " + byForm.getValue());

		// A bill type of this form: the value is set in place.
		choose(view, 503, 6);
		assertEquals(503L, billTypePk(view));

		// A bill type with its own layout: the page is opened again in that layout with the bill type.
		choose(view, "502", 6);
		// The page is shown again under the layout form and keeps its page id, so the reopened
		// view is found by the same id.
		assertEquals("demo_bill_ly", Views.action(view, "showForm").get("formId"));
		IFormView reopened = view.getView(view.getPageId());
		assertEquals("demo_bill_ly", reopened.getFormShowParameter().getFormId());
		assertEquals(502L, billTypePk(reopened));
	}

	@Test
	void billOpenedWithABillTypeOfItsOwnLayoutReopensInIt() {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		open.put("billTypeId", "502");
		FormView view = Views.open(open);
		// Opening with a bill type that has its own layout switches at once, with no click or
		// confirmation.
		assertEquals("demo_bill_ly", Views.action(view, "showForm").get("formId"));
		IFormView reopened = view.getView(view.getPageId());
		assertEquals(502L, billTypePk(reopened));
	}

	@Test
	void otherStatesAndAnswersLeaveTheBillType() {
		// A stored audited bill: the bill type is refused.
		FormView stored = open("1");
		((BillTypeEdit) stored.getControl("billtype")).click();
		// The stored bill is not new, so clicking the field brings up a notice and no list.
		assertEquals("非新增状态，无法修改单据类型", Views.action(stored, "showConfirm").get("msg"));

		FormView view = open(null);
		// Cancel: the client gets the model's value back.
		choose(view, 503, 2);
		// After the cancel the model still holds no bill type, and setFieldProperty with "v"
		// resends that value so the client drops its pick.
		assertNull(billTypePk(view));
		List<List<Object>> shown = Views.actions(view, "setFieldProperty");
		assertEquals(Arrays.asList("billtype", "v"), shown.get(0).subList(0, 2));
		// The same bill type again or no id: no confirm.
		choose(view, 501, 6);
		((BillTypeEdit) view.getControl("billtype")).setItemByIdFromClient(Arrays.asList((Object) "501"));
		((BillTypeEdit) view.getControl("billtype")).setItemByIdFromClient(Arrays.asList((Object) null));
		// Setting the id that is already there, or a null id, raises no confirmation, and the 501
		// chosen before stays.
		assertTrue(Views.actions(view, "showConfirm").isEmpty());
		assertEquals(501L, billTypePk(view));
	}
}
