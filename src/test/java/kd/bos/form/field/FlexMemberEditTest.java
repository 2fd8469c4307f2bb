/*
 * Tests the controls for single flex properties inside the auxprop panel, reached through
 * view.getControl with ids such as $$auxprop__f0001: a basedata picker for the color f0001 and an
 * assistant data picker for the size f0003. Each write goes to the stored flex JSON of the entry's
 * current row and is read back with FlexEditTest.flexValue. Bill 3 and the call helpers are reused
 * from FlexEditTest.
 */
package kd.bos.form.field;

import static kd.bos.form.field.FlexEditTest.calls;
import static kd.bos.form.field.FlexEditTest.flexValue;
import static kd.bos.form.field.FlexEditTest.openBill;
import static kd.bos.form.field.FlexEditTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.Views;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;

class FlexMemberEditTest {

	@BeforeEach
	void login() {
		Views.login();
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	@Test
	void basedataPickerOfThePanelWritesTheFlexModel() {
		FormView view = openBill(null);
		FlexEdit flex = (FlexEdit) view.getControl("auxprop");
		flex.click();
		BasedataFlexEdit color = (BasedataFlexEdit) view.getControl("$$auxprop__f0001");
		// Looking up the same id twice gives the same control instance.
		assertSame(color, view.getControl("$$auxprop__f0001"));
		// click opens bos_list as an F7 lookup, with isf7 true.
		color.click();
		Map<?, ?> list = (Map<?, ?>) Views.actions(view, "showForm").get(0).get(0);
		assertEquals("bos_list", list.get("formId"));
		assertEquals(true, list.get("isf7"));

		// the panel does not close while its picker is open
		flex.tryCloseFlexible(row(0));
		assertNull(calls(view).get("closeFlexible"));

		// Selecting pk 2002 replaces f0001 and keeps f0002; only after this does the close go
		// through, exactly once.
		color.closedCallBack(new ClosedCallBackEvent(view, null, selected(2002L)));
		assertEquals("{\"f0001\":2002,\"f0002\":\"gift wrap\"}", flexValue(view, 0));
		flex.tryCloseFlexible(row(0));
		assertEquals(1, calls(view).get("closeFlexible").size());
	}

	@Test
	void assistantPickerOfThePanelSetsByNumberIdAndSelection() {
		FormView view = openBill(null);
		// the first row's material uses no size
		assertNull(view.getControl("$$auxprop__f0003"));
		// An unknown flex key also gives null rather than a control.
		assertNull(view.getControl("$$nosuch__f0001"));

		view.getModel().setEntryCurrentRowIndex("entryentity", 1);
		AssistantFlexEdit size = (AssistantFlexEdit) view.getControl("$$auxprop__f0003");
		// The number S stores size id 6011, and the client id 6013 then replaces it.
		size.setItemByNumber("S");
		assertEquals("{\"f0001\":2002,\"f0003\":6011}", flexValue(view, 1));
		size.setItemByIdFromClient(Collections.singletonList("6013"));
		assertEquals("{\"f0001\":2002,\"f0003\":6013}", flexValue(view, 1));

		size.click();
		assertTrue(Views.actions(view, "showForm").size() == 1);
		// A return that is not a row collection leaves the value; a collection with the clear flag
		// removes f0003 from the JSON.
		size.closedCallBack(new ClosedCallBackEvent(view, null, "cancelled"));
		assertEquals("{\"f0001\":2002,\"f0003\":6013}", flexValue(view, 1));
		ListSelectedRowCollection cleared = new ListSelectedRowCollection();
		cleared.setClearFlag(true);
		size.closedCallBack(new ClosedCallBackEvent(view, null, cleared));
		assertEquals("{\"f0001\":2002}", flexValue(view, 1));
	}

	@Test
	void assistantPickerTakesOnlyTheSizesTheBillsOrgMayUse() throws Exception {
		FormView view = openBill(null);
		// With org 100 set, L is refused and f0003 stays unset, S is taken as 6011, and the
		// refused id 6013 then clears f0003 instead of keeping S.
		view.getModel().setValue("org", 100L);
		view.getModel().setEntryCurrentRowIndex("entryentity", 1);
		AssistantFlexEdit size = (AssistantFlexEdit) view.getControl("$$auxprop__f0003");
		// L is West Branch's own
		size.setItemByNumber("L");
		assertEquals("{\"f0001\":2002}", flexValue(view, 1));
		size.setItemByNumber("S");
		assertEquals("{\"f0001\":2002,\"f0003\":6011}", flexValue(view, 1));
		size.setItemByIdFromClient(Collections.singletonList("6013"));
		assertEquals("{\"f0001\":2002}", flexValue(view, 1));

		((FlexEdit) view.getControl("auxprop")).getFlexItemFilter("f0003", "sizefilter");
		// The size filter sent to the client includes a createorg condition.
		String filters = (String) Views.actions(view, "sizefilter").get(0).get(0);
		assertTrue(filters.contains("createorg"), filters);
	}

	private static ListSelectedRowCollection selected(Object pk) {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(new ListSelectedRow(pk, false));
		return rows;
	}
}
