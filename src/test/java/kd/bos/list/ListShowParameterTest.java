/*
 * Checks that open parameters of type "list" or "mobilelist" with a billFormId open the list form
 * (bos_list or bos_moblist) in a list view. The bill form id still drives the caption and the
 * client config. Each test logs in first, and the context is cleared afterward.
 */
package kd.bos.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.Views;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;

class ListShowParameterTest {

	@BeforeEach
	void login() {
		Views.login();
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	@Test
	void listOfABillOpensTheListForm() {
		Map<String, Object> open = new HashMap<>();
		open.put("type", "list");
		open.put("billFormId", "demo_bill");
		// Two primary keys, which the parameter exposes as its link query collection.
		open.put("linkQueryPkIds", Arrays.asList(1L, 2L));
		ListShowParameter parameter = (ListShowParameter) FormShowParameter.createFormShowParameter(open);
		assertEquals(2, parameter.getLinkQueryPkIdCollection().size());

		FormView view = (FormView) parameter.createView();
		// The view is already a ListView before it is initialized.
		assertTrue(view instanceof ListView);
		view.initialize(parameter);
		// After initialize, the form id is the list form's, not the bill's.
		assertEquals("bos_list", parameter.getFormId());
		// The caption comes from the bill form demo_bill.
		assertEquals("演示单据", parameter.getFormConfig().getCaption().getDefaultItem());
		assertEquals("demo_bill", parameter.createClientConfig(new HashMap<>()).get("billFormId"));
	}

	@Test
	void mobileListOpensTheMobileListForm() {
		Map<String, Object> open = new HashMap<>();
		open.put("type", "mobilelist");
		open.put("billFormId", "demo_bill");
		// Opening through Views with the map creates and opens the view in one step.
		FormView view = Views.open(open);
		assertTrue(view instanceof MobileListView);
		assertEquals("bos_moblist", view.getFormShowParameter().getFormId());
	}
}
