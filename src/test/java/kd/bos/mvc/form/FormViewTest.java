/*
 * Checks that what a control call changes in the model reaches the client as actions of that
 * request, and that a control does not carry state from one request into the next. beginRequest
 * starts each simulated call. Every test logs in first, and the context is cleared afterward.
 */
package kd.bos.mvc.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.Views;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;

class FormViewTest {

	@BeforeEach
	void login() {
		Views.login();
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	@Test
	void whatACallChangesInTheModelReachesTheClient() {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		open.put("pkId", "1");
		FormView view = Views.open(open);
		// The opening's actions are fetched and ignored; the asserts look only at the actions of
		// later calls.
		view.getActionResult();

		view.beginRequest();
		((BasedataEdit) view.getControl("customer")).setItemByNumber("C002");
		// The third argument of setFieldProperty is an array whose first two items are the new
		// customer's number and name.
		assertEquals("[C002, Blue Harbor Foods]",
				Arrays.asList((Object[]) Views.actions(view, "setFieldProperty").get(0).get(2)).subList(0, 2).toString());

		view.beginRequest();
		EntryGrid grid = (EntryGrid) view.getControl("entryentity");
		// Selects the entry row at index 2, then runs the row delete operation on it.
		grid.selectRows(new int[] { 2 }, 2);
		grid.seqOperationClick("deleteentry");
		List<Object> sent = view.getActionResult();
		String json = SerializationUtils.toJsonString(sent);
		// After the delete, the sent JSON reports 11 rows and a row whose lineamount is 188.30.
		assertTrue(json.contains("\"rowcount\":11"), json);
		assertTrue(json.contains("{\"lineamount\":\"188.30\""), json);
	}

	@Test
	void aControlKeepsWhatACallSetsForThatCallOnly() {
		FormView view = Views.open("demo_bill");
		view.beginRequest();
		((BasedataEdit) view.getControl("customer")).getLookUpList(Arrays.asList("customer", "Tools"));
		// A new request: the lookup arguments of the earlier call must not narrow this one, so
		// C001 is still found.
		view.beginRequest();
		((BasedataEdit) view.getControl("customer")).setItemByNumber("C001");
		assertEquals("C001", ((DynamicObject) view.getModel().getValue("customer")).getString("number"));
	}
}
