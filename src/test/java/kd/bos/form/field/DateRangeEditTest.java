/*
 * Exercises a date range field that binds one control to two date fields, using bill 1 of
 * demo_bill opened through FieldEditTest.openBill. Each test logs in first and clears the request
 * context afterwards, so no test sees another's login. A posted value is a comma-joined pair of
 * dates, and both halves land in the start and end fields of the header, or of an entry row chosen
 * by row index. The tests check that write path, what the client is sent back, the default
 * filters, min and max limits, and the picker round trip through DateEditTest.pickIn.
 */
package kd.bos.form.field;

import static kd.bos.form.field.DateEditTest.day;
import static kd.bos.form.field.DateEditTest.pickIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.Views;
import kd.bos.mvc.form.FormView;

class DateRangeEditTest {

	@BeforeEach
	void login() {
		Views.login();
	}

	@AfterEach
	void logout() {
		// Clearing the context here pairs with Views.login in the @BeforeEach method.
		RequestContext.set(null);
	}

	@Test
	void postBackBindingFiltersLimitsAndCallBack() throws ParseException {
		FormView view = FieldEditTest.openBill(null);
		// Drains the actions queued while opening, so later Views.actions checks see only what
		// this test triggers.
		view.getActionResult();
		IDataModel model = view.getModel();
		DateRangeEdit period = (DateRangeEdit) view.getControl("period");
		DateRangeEdit validperiod = (DateRangeEdit) view.getControl("validperiod");
		// Row -1 targets the header fields, while validperiod is an entry column, so its post goes
		// to row 1 and leaves row 0 at its stored 2024-03-01.
		period.postBack("2024-04-01,2024-04-30", -1, -1);
		validperiod.postBack("2024-05-01,2024-05-31", 1, -1);
		assertEquals(Arrays.asList(day("2024-04-01"), day("2024-04-30")),
				Arrays.asList(model.getValue("startdate"), model.getValue("enddate")));
		assertEquals(Arrays.asList(day("2024-05-01"), day("2024-05-31")),
				Arrays.asList(model.getValue("validfrom", 1), model.getValue("validto", 1)));
		assertEquals(day("2024-03-01"), model.getValue("validfrom", 0));
		// The queue is drained again so that only the refresh from updateView is checked; the
		// client gets the two dates joined by a comma and a space.
		view.getActionResult();
		view.updateView("period");
		assertEquals(Arrays.asList(Arrays.asList("period", "v", "2024-04-01, 2024-04-30")),
				Views.actions(view, "setFieldProperty"));

		// Only the filled header range yields filters, one per bound; the entry column's range
		// yields none.
		assertEquals("[{Value=[" + day("2024-04-01") + "], Compare=[39], FieldName=[startdate]}, "
				+ "{Value=[" + day("2024-04-30") + "], Compare=[16], FieldName=[enddate]}]",
				period.getDefaultFilters().toString());
		assertTrue(validperiod.getDefaultFilters().isEmpty());

		// A header field sends its limits as control metadata, and the null max is left out; an
		// entry column goes through the grid's setColEditorProp call instead.
		period.setMinDate(day("2024-01-01"));
		period.setMaxDate(null);
		assertEquals("[[period, {item={min=2024-01-01}}]]", Views.actions(view, "updateControlMetadata").toString());
		validperiod.setMaxDate(day("2024-12-31"));
		assertEquals(Collections.singletonList(
				"entryentity.setColEditorProp[validperiod, max, " + day("2024-12-31") + "]"), FieldEditTest.calls(view));

		// Focus decides which control the picker result goes to. The picker opens with type
		// daterange, and its result is written to the model and echoed to the parent view with
		// setFieldProperty.
		period.focus();
		FormView select = pickIn(view, "2024-06-01,2024-06-30");
		assertEquals("daterange", select.getFormShowParameter().getCustomParam("type"));
		assertEquals(Arrays.asList(day("2024-06-01"), day("2024-06-30")),
				Arrays.asList(model.getValue("startdate"), model.getValue("enddate")));
		assertEquals("{a=setFieldProperty, p=[period, v, 2024-06-01, 2024-06-30]}",
				((List<?>) Views.action(select, "sendDynamicFormAction").get("actions")).get(0).toString());

		// Selecting row 1 first makes the picker write to that row; a bare comma clears both
		// dates, and the client gets a setCellValue call on the grid.
		model.setEntryCurrentRowIndex("entryentity", 1);
		validperiod.focus();
		select = pickIn(view, ",");
		assertEquals(Arrays.asList(null, null), Arrays.asList(model.getValue("validfrom", 1), model.getValue("validto", 1)));
		assertEquals("{a=InvokeControlMethod, p=[{key=entryentity, methodname=setCellValue, args=[1, validperiod, ,]}]}",
				((List<?>) Views.action(select, "sendDynamicFormAction").get("actions")).get(0).toString());
	}

	/**
	 * A picker closed with null leaves the stored March range as is, and a start with no end sets
	 * the end to null and sends an empty end to the client.
	 */
	@Test
	void pickerClosedWithoutAChoiceOrWithOnlyAStartDate() throws ParseException {
		FormView view = FieldEditTest.openBill(null);
		IDataModel model = view.getModel();
		DateRangeEdit period = (DateRangeEdit) view.getControl("period");
		view.getActionResult();
		period.focus();
		pickIn(view, null);
		assertEquals(Arrays.asList(day("2024-03-01"), day("2024-03-31")),
				Arrays.asList(model.getValue("startdate"), model.getValue("enddate")));

		period.focus();
		FormView select = pickIn(view, "2024-05-01,");
		assertEquals(Arrays.asList(day("2024-05-01"), null), Arrays.asList(model.getValue("startdate"), model.getValue("enddate")));
		assertEquals("{a=setFieldProperty, p=[period, v, 2024-05-01, ]}",
				((List<?>) Views.action(select, "sendDynamicFormAction").get("actions")).get(0).toString());
	}

	/**
	 * A value that is not two valid dates never leaves a half-set range.
	 */
	@Test
	void onlyTwoDatesAreParsed() throws ParseException {
		FormView view = FieldEditTest.openBill(null);
		DateRangeEdit period = (DateRangeEdit) view.getControl("period");
		// A single date clears both fields, so the stored March range is gone rather than
		// half-set.
		period.postBack("2024-04-01", -1, -1);
		assertNull(view.getModel().getValue("startdate"));
		assertNull(view.getModel().getValue("enddate"));
		period.postBack("2024-04-01,2024-04-30", -1, -1);
		// A start that is not a date throws, and the April range written just before stays whole,
		// so neither half is written when parsing fails.
		assertThrows(KDBizException.class, () -> period.postBack("x,2024-05-31", -1, -1));
		assertEquals(day("2024-04-01"), view.getModel().getValue("startdate"));
		assertEquals(day("2024-04-30"), view.getModel().getValue("enddate"));
	}
}
