/*
 * Covers the date fields of the sample bill. Values are posted back from the client into the
 * header field or an entry row, and min and max limits are sent to the client. Focusing the field
 * opens a date-select form, whose returned value is written into the model when the form closes.
 * Further tests cover wrong values, the daylight-saving noon shift, custom formats, and a related
 * start date that shares the picker.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.Views;
import kd.bos.mvc.form.FormView;

class DateEditTest {

	@BeforeEach
	void login() {
		Views.login();
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	static Date day(String text) throws ParseException {
		// Texts longer than ten characters carry a time, e.g. "2024-05-06 12:00:00"; shorter ones
		// are parsed as dates only.
		return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
	}

	/** The show parameter of the date-select form the field opened, closed by the client with the value picked. */
	static FormShowParameter pick(FormView view, Object picked) {
		return pickIn(view, picked).getFormShowParameter();
	}

	/**
	 * Finds the page the last showForm opened, returns the pick and closes it, which runs the
	 * parent's callback.
	 */
	static FormView pickIn(FormView view, Object picked) {
		FormView child = (FormView) view.getView((String) Views.action(view, "showForm").get("pageId"));
		child.returnDataToParent(picked);
		child.close();
		return child;
	}

	@Test
	void postBackFocusAndDateSelectCallBack() throws ParseException {
		FormView view = FieldEditTest.openBill(null);
		view.getActionResult();
		DateEdit bizdate = (DateEdit) view.getControl("bizdate");
		DateEdit deliverydate = (DateEdit) view.getControl("deliverydate");
		// Row -1 targets the header field; row 1 targets the entry row.
		bizdate.postBack("2024-05-06", -1, -1);
		deliverydate.postBack("2024-06-01", 1, -1);
		assertEquals(day("2024-05-06"), view.getModel().getValue("bizdate"));
		assertEquals(day("2024-06-01"), view.getModel().getValue("deliverydate", 1));
		// A null value clears the entry cell.
		deliverydate.postBack(null, 0, -1);
		assertNull(view.getModel().getValue("deliverydate", 0));

		bizdate.setMinDate(day("2024-01-01"));
		bizdate.setMaxDate((Date) null);
		// Setting a limit to null sends no value for it, so only the min goes to the client.
		assertEquals("[[bizdate, {item={min=2024-01-01}}]]", Views.actions(view, "updateControlMetadata").toString());
		deliverydate.setMaxDate(day("2024-12-31"));
		// An entry-row field sends its limits as an editor property of the entry grid, not as
		// field metadata.
		assertEquals(Collections.singletonList("entryentity.setColEditorProp[deliverydate, max, 2024-12-31]"),
				FieldEditTest.calls(view));
		view.updateView("entryentity");
		// Refreshing the entry grid sends the max again.
		assertEquals("entryentity.setColEditorProp[deliverydate, max, 2024-12-31]",
				FieldEditTest.calls(view).stream().filter(c -> c.contains("setColEditorProp")).findFirst().get());

		bizdate.focus();
		FormShowParameter select = pick(view, "2024-07-01");
		assertEquals("bos_dateselect", select.getFormId());
		// The picker gets the current value, the type, the start flag, both limits and the
		// must-input flag.
		assertEquals(Arrays.asList("2024-05-06", "date", false, "2024-01-01", null, false),
				Arrays.asList(select.getCustomParam("date"), select.getCustomParam("type"),
						select.getCustomParam("isStart"), select.getCustomParam("minDate"),
						select.getCustomParam("maxDate"), select.getCustomParam("mustInput")));
		assertEquals(day("2024-07-01"), view.getModel().getValue("bizdate"));
		bizdate.focus();
		// Closing with no pick leaves the value as it was.
		pick(view, null);
		assertEquals(day("2024-07-01"), view.getModel().getValue("bizdate"));
	}

	@Test
	void parsingAndWrongValues() throws ParseException {
		FormView view = FieldEditTest.openBill(null);
		DateEdit bizdate = (DateEdit) view.getControl("bizdate");
		for (Object wrong : new Object[] { "05/06/2024", "" }) {
			assertEquals("日期转换失败",
					assertThrows(KDBizException.class, () -> bizdate.postBack(wrong, -1, -1)).getMessage());
		}
		assertEquals("不支持的日期类型  ",
				assertThrows(KDBizException.class, () -> bizdate.postBack(20240506, -1, -1)).getMessage());
		// None of the failed posts changed the value, which is still the bill's 2024-03-05.
		assertEquals(day("2024-03-05"), view.getModel().getValue("bizdate"));

		// With the offset switch on, a posted date lands at noon, as the assertion after the
		// finally block shows.
		System.setProperty("mvc.dst.offset.enable", "true");
		try {
			bizdate.postBack("2024-05-06", -1, -1);
		} finally {
			System.clearProperty("mvc.dst.offset.enable");
		}
		assertEquals(day("2024-05-06 12:00:00"), view.getModel().getValue("bizdate"));

		// Once a format is set, texts are parsed with it, so "07/05/2024" becomes 7 May 2024.
		bizdate.setFormatString("dd/MM/yyyy");
		bizdate.postBack("07/05/2024", -1, -1);
		assertEquals(day("2024-05-07"), view.getModel().getValue("bizdate"));
	}

	@Test
	void relatedDateSharesThePickerAndCommasClear() throws ParseException {
		FormView view = FieldEditTest.openBill(null);
		view.getActionResult();
		DateEdit bizdate = (DateEdit) view.getControl("bizdate");
		bizdate.setRelatedDate("startdate");
		bizdate.focus();
		// With a related date the picker gets "start,end", taken from startdate and bizdate; the
		// pick's first part goes to startdate and its second to bizdate.
		assertEquals("2024-03-01,2024-03-05", pick(view, "2024-01-02,2024-01-09").getCustomParam("date"));
		assertEquals(day("2024-01-09"), view.getModel().getValue("bizdate"));
		assertEquals(day("2024-01-02"), view.getModel().getValue("startdate"));

		bizdate.setIsStartDate(true);
		bizdate.focus();
		// As the start date, the field is listed first; a "," pick clears bizdate and leaves
		// startdate as it was.
		assertEquals("2024-01-09,2024-01-02", pick(view, ",").getCustomParam("date"));
		assertNull(view.getModel().getValue("bizdate"));
		assertEquals(day("2024-01-02"), view.getModel().getValue("startdate"));
	}
}
