/*
 * Drives the bill-reference field refbill of demo_bill through an open, logged-in view: picking
 * from the list it opens, clearing, setting by number, cell tips, and opening the picked bill. The
 * helpers read the chosen bill's primary key from the model and reach the list page through the
 * pageId that the click's showForm action carries. Each test opens a fresh view, so no choice
 * carries over between tests.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.Views;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class RefBillEditTest {

	@BeforeEach
	void login() {
		// A logged-in request context must exist before any form is opened.
		Views.login();
	}

	private static FormView open() {
		FormView view = Views.open("demo_bill");
		// The result is read and dropped so that the actions of opening the form are consumed
		// before the test acts.
		view.getActionResult();
		return view;
	}

	private static Object billPk(FormView view) {
		// An empty field holds null, which gives a null key instead of failing.
		DynamicObject bill = (DynamicObject) view.getModel().getValue("refbill");
		return bill == null ? null : bill.getPkValue();
	}

	private static RefBillEdit refBill(FormView view) {
		return (RefBillEdit) view.getControl("refbill");
	}

	/** Opens the picker, picks the rows in its list and closes it. */
	private static void pick(FormView view, ListSelectedRowCollection rows) {
		// The click must come first: it opens the list page whose id the showForm action gives.
		refBill(view).click();
		FormView list = (FormView) view.getView((String) Views.action(view, "showForm").get("pageId"));
		// The rows are returned before the list closes, so the parent field receives them as the
		// picked value.
		list.returnDataToParent(rows);
		list.close();
	}

	private static List<String> filters(FormView list) {
		List<String> shown = new ArrayList<>();
		// Each filter becomes property, compare operator and value joined by spaces, for example
		// billstatus = C.
		for (QFilter filter : ((ListShowParameter) list.getFormShowParameter()).getListFilterParameter().getQFilters()) {
			shown.add(filter.getProperty() + " " + filter.getCP() + " " + filter.getValue());
		}
		return shown;
	}

	@Test
	void pickingABillSetsAndShowsIt() {
		FormView view = open();
		refBill(view).click();
		Map<String, Object> list = Views.action(view, "showForm");
		assertEquals("demo_srcbill", list.get("billFormId"));
		// The picker lists only bills whose billstatus is C.
		assertEquals(Arrays.asList("billstatus = C"), filters((FormView) view.getView((String) list.get("pageId"))));

		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(new ListSelectedRow(702L, false));
		pick(view, rows);
		assertEquals(702L, billPk(view));
		// updateView sends the field's display as a setFieldProperty action holding the field key,
		// the property v and an array of values.
		view.updateView("refbill");
		List<Object> shown = Views.actions(view, "setFieldProperty").get(0);
		assertEquals(Arrays.asList("refbill", "v"), shown.subList(0, 2));
		// The number of the picked bill fills all three places of the value array.
		assertEquals(Arrays.asList("SO-0002", "SO-0002", "SO-0002"), Arrays.asList((Object[]) shown.get(2)));

		// The cleared choice empties the field.
		ListSelectedRowCollection cleared = new ListSelectedRowCollection();
		// A collection carrying only the clear flag stands for the user clearing the choice.
		cleared.setClearFlag(true);
		pick(view, cleared);
		assertNull(billPk(view));
	}

	@Test
	void byNumberOnlyAuditedBillsOfTheUsersOrgs() {
		FormView view = open();
		refBill(view).setItemByNumber("SO-0001");
		assertEquals(701L, billPk(view));
		// SO-0002 is not audited, SO-0003 belongs to an org the user may not see, SO-0009 does not
		// exist: each empties the field.
		for (String number : Arrays.asList("SO-0002", "SO-0003", "SO-0009")) {
			// Setting a valid number first means each null below shows that the field was emptied,
			// not merely left empty.
			refBill(view).setItemByNumber("SO-0001");
			refBill(view).setItemByNumber(number);
			assertNull(billPk(view), number);
		}

		List<Integer> tips = new ArrayList<>();
		// The listener records the row index of each tip-click event; clicking row 3 must deliver
		// exactly that one event.
		refBill(view).addTipsClickListener(e -> tips.add(e.getRowIndex()));
		refBill(view).cellTipsClick(3, "tip");
		assertEquals(Arrays.asList(3), tips);
	}

	@Test
	void viewDetailOpensThePickedBill() {
		FormView view = open();
		refBill(view).setItemByNumber("SO-0001");
		// Row 0 is passed as rowKey; the bill opens in demo_srcbill with the picked number in
		// billno.
		refBill(view).viewDetail(Collections.<String, Object>singletonMap("rowKey", 0));
		Map<String, Object> shown = Views.action(view, "showForm");
		assertEquals("demo_srcbill", shown.get("formId"));
		FormView detail = (FormView) view.getView((String) shown.get("pageId"));
		assertEquals("SO-0001", detail.getModel().getValue("billno"));
	}
}
