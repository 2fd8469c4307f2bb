/*
 * Checks the mobile tab controls of demo_mobtab. showForm opens a mobile form in the tab named by
 * targetKey, and activeForm sends an activate action to that page. A type other than mobileform
 * opens nothing, and the tab form opens a mobile list of its bill.
 */
package kd.bos.form.mcontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.Views;
import kd.bos.mvc.form.FormView;

class MTabBarTest {
	private FormView view;

	@BeforeEach
	void open() {
		Views.login();
		view = Views.open("demo_mobtab");
		// Consumes the opening actions, so each test sees only its own.
		view.getActionResult();
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	@Test
	void showFormOpensTheFormOfTheIdInTheTab() {
		Map<String, Object> args = new HashMap<>();
		// The id given here must open as the form demo_mobile.
		args.put("formId", "0MOBILEDEMO01");
		args.put("type", "mobileform");
		args.put("targetKey", "tabhome");
		((MTabBar) view.getControl("tabbar")).showForm(args);
		Map<String, Object> config = Views.action(view, "showForm");
		assertEquals("demo_mobile", config.get("formId"));
		// targetKey reaches the openStyle of the shown form.
		assertEquals("tabhome", ((Map<?, ?>) config.get("openStyle")).get("targetKey"));

		Map<String, Object> active = new HashMap<>();
		// The page to bring forward is named by the pageId of the form just shown.
		active.put("pageId", config.get("pageId"));
		((MTabBar) view.getControl("tabbar")).activeForm(active);
		Map<String, Object> sent = Views.action(view, "sendDynamicFormAction");
		assertEquals(config.get("pageId"), sent.get("pageId"));
		// The activation reaches the child page through a sendDynamicFormAction addressed to its
		// pageId.
		assertTrue(sent.get("actions").toString().contains("activate"));
	}

	@Test
	void onlyMobileFormsAreShown() {
		Map<String, Object> args = new HashMap<>();
		args.put("formId", "0MOBILEDEMO01");
		args.put("type", "form");
		((MTabBar) view.getControl("tabbar")).showForm(args);
		// With type form instead of mobileform, showForm adds no action at all.
		assertTrue(view.getActionResult().isEmpty());
	}

	@Test
	void tabFormShowsItsAssociatedList() {
		((MTabBarForm) view.getControl("tabform")).showForm(Collections.emptyMap());
		Map<String, Object> config = Views.action(view, "showForm");
		// The tab form opens bos_moblist with demo_bill as the bill it lists.
		assertEquals("bos_moblist", config.get("formId"));
		assertEquals("demo_bill", config.get("billFormId"));
	}
}
