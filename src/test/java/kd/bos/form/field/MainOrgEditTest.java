/*
 * Tests the main org field org of a new demo_bill. Changing it asks for a confirm, answered
 * through view.confirmCallBack with the dialog id read from showConfirm; depending on a bill
 * parameter and a layout setting, the answer clears and reloads the bill, keeps its data, or opens
 * another layout. open drains the actions queued on opening, so each check sees only what the
 * change sends.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.Views;
import kd.bos.form.field.events.AfterChangeMainOrgEventArgs;
import kd.bos.form.field.events.BeforeChangeMainOrgEventArgs;
import kd.bos.form.field.events.MainOrgChangeListener;
import kd.bos.mvc.form.FormView;

class MainOrgEditTest {

	@BeforeEach
	void login() {
		Views.login();
	}

	private static FormView open() {
		FormView view = Views.open("demo_bill");
		view.getActionResult();
		return view;
	}

	private static Object orgPk(FormView view) {
		DynamicObject org = (DynamicObject) view.getModel().getValue("org");
		// Null when no org is set, so the asserts can check a cleared org.
		return org == null ? null : org.getPkValue();
	}

	private static MainOrgEdit org(FormView view) {
		return (MainOrgEdit) view.getControl("org");
	}

	@Test
	void changingTheOrgConfirmsAndReloadsTheBill() {
		FormView view = open();
		view.getModel().setValue("amount", 12);
		// The org is null while the confirm is pending; answering 6 sets org 101, zeroes the
		// amount and queues one reset.
		org(view).setItemByNumber("O002");
		assertEquals("exchange_org_clear", Views.action(view, "showConfirm").get("id"));
		assertNull(orgPk(view));
		view.confirmCallBack("exchange_org_clear", 6);
		assertEquals(101L, orgPk(view));
		assertEquals(0, ((BigDecimal) view.getModel().getValue("amount")).signum());
		assertEquals(1, Views.actions(view, "reset").size());
	}

	@Test
	void permissionSameValueAndNoKeepTheOrg() {
		FormView view = open();
		// The user holds demo_bill in O001 and O002 only.
		org(view).setItemByNumber("O003");
		org(view).setItemByNumber(" ");
		String sent = view.getActionResult().toString();
		assertTrue(sent.contains("\"业务组织\"不存在。"), sent);
		assertTrue(sent.contains("业务组织不允许清空。"), sent);
		org(view).setItemByNumber("O001");
		// Answering the confirm with 7 leaves the org null.
		view.confirmCallBack("exchange_org_clear", 7);
		assertNull(orgPk(view));
		// An id from the client, given as the string 100, goes through the same confirm.
		org(view).setItemByIdFromClient(new ArrayList<>(Arrays.asList((Object) "100")));
		view.confirmCallBack("exchange_org_clear", 6);
		view.getActionResult();
		// Lower case o001 and the number 100 both match the org already set, so no confirm is
		// queued and org 100 stays.
		org(view).setItemByNumber("o001");
		org(view).setItemByIdFromClient(new ArrayList<>(Arrays.asList((Object) 100)));
		assertTrue(Views.actions(view, "showConfirm").isEmpty());
		assertEquals(100L, orgPk(view));
	}

	@Test
	void externalPickAndLayoutSchemes() {
		FormView view = open();
		// endSelect takes external ids: yzj-999 matches no org and sends an error, while yzj-101
		// sets org 101.
		org(view).endSelect(new ArrayList<>(Arrays.asList("yzj-999")));
		assertTrue(view.getActionResult().toString().contains("当前组织不存在！"));
		org(view).endSelect(new ArrayList<>(Arrays.asList("yzj-101")));
		assertEquals(101L, orgPk(view));

		// Layouts by scheme: East Branch (101) has its own layout of the bill.
		System.setProperty("bos.layout.billtype", "false");
		try {
			view = open();
			org(view).setItemByNumber("O002");
			assertEquals("exchange_layout", Views.action(view, "showConfirm").get("id"));
			view.confirmCallBack("exchange_layout", 6);
			assertEquals("demo_bill_ly", Views.action(view, "showForm").get("formId"));
			assertEquals(101L, orgPk((FormView) view.getView(view.getPageId())));
		} finally {
			System.clearProperty("bos.layout.billtype");
		}
	}

	@Test
	void withoutClearingTheListenersHearOrCancelTheChange() {
		// The parameter row sets exchangemainorg_clearbill false, so the change confirms
		// exchange_org_auto_switch and the amount is kept; finally deletes the row.
		DB.update(DBRoute.basedata, "INSERT INTO t_bas_billparameter (fformid, fdata) VALUES (?, ?)",
				new Object[] { "demo_bill", "{\"exchangemainorg_clearbill\": \"false\"}" });
		try {
			FormView view = open();
			List<String> heard = new ArrayList<>();
			org(view).addMainOrgChangeListener(new MainOrgChangeListener() {
				@Override
				public void beforeChangeMainOrg(BeforeChangeMainOrgEventArgs e) {
					heard.add("before");
					// The first change adds before and after, so the second change's before makes
					// 3 entries and is cancelled.
					e.setCancel(heard.size() > 2);
				}

				@Override
				public void afterChangeMainOrg(AfterChangeMainOrgEventArgs e) {
					heard.add("after " + orgPk(view));
				}
			});
			view.getModel().setValue("amount", 12);
			org(view).setItemByNumber("O002");
			assertEquals("exchange_org_auto_switch", Views.action(view, "showConfirm").get("id"));
			view.confirmCallBack("exchange_org_auto_switch", 6);
			assertEquals(12, ((BigDecimal) view.getModel().getValue("amount")).intValue());
			org(view).setItemByNumber("O001");
			view.confirmCallBack("exchange_org_auto_switch", 6);
			assertEquals("[before, after 101, before]", heard.toString());
			assertEquals(101L, orgPk(view));
			// The cancel leaves org 101 and puts the cancel message into the response.
			assertTrue(view.getActionResult().toString().contains("业务插件取消了组织切换"));
		} finally {
			DB.update(DBRoute.basedata, "DELETE FROM t_bas_billparameter WHERE fformid = ?", new Object[] { "demo_bill" });
		}
	}
}
