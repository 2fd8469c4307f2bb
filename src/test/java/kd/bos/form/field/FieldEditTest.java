/*
 * Tests the plain field control on demo_bill: postbacks into header and entry fields, client state
 * changes, privacy masking and field locks. openBill opens stored bill 1 with an optional status,
 * and calls flattens the queued InvokeControlMethod actions into key.method[args] strings for
 * compact asserts; both are shared with other tests. A header field answers with setFieldProperty
 * or updateControlMetadata actions naming the field, while an entry column answers with grid
 * method calls on entryentity, and the tests check both paths.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.Views;
import kd.bos.mvc.form.FormView;

class FieldEditTest {

	@BeforeEach
	void login() {
		Views.login();
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	/** The stored bill 1, opened for edit, or with the status given. */
	static FormView openBill(String status) {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		open.put("pkId", "1");
		// Status is added only when given, so null leaves the view's default status.
		if (status != null) {
			open.put("Status", status);
		}
		return Views.open(open);
	}

	/** The control methods called on the client, as "key.method[args]". */
	@SuppressWarnings("unchecked")
	static List<String> calls(IFormView view) {
		List<String> calls = new ArrayList<>();
		// Each action's first parameter is a map with key, methodname and args; args is appended
		// by its toString, giving for example entryentity.setCellValue[1, material, Pen].
		for (List<Object> p : Views.actions(view, "InvokeControlMethod")) {
			Map<String, Object> call = (Map<String, Object>) p.get(0);
			calls.add(call.get("key") + "." + call.get("methodname") + call.get("args"));
		}
		return calls;
	}

	@Test
	void postBackAndClientStatesOfHeaderAndEntryFields() {
		FormView view = openBill(null);
		view.getActionResult();
		FieldEdit billno = (FieldEdit) view.getControl("billno");
		FieldEdit material = (FieldEdit) view.getControl("material");
		((FieldEdit) view.getControl("phone")).postBack("13900001111", -1, -1);
		// Row 1 of the entry changes and row 0 keeps its value; only the entry edit is echoed to
		// the grid, so calls holds a single setCellValue.
		material.postBack("Pen", 1, -1);
		assertEquals("13900001111", view.getModel().getValue("phone"));
		assertEquals("Pen", view.getModel().getValue("material", 1));
		assertEquals("Copy paper A4", view.getModel().getValue("material", 0));
		assertEquals(Arrays.asList("entryentity.setCellValue[1, material, Pen]"), calls(view));

		// An empty or a null id still names the field itself in the action, and setEnable queues
		// policy s.
		billno.setVisible("", false);
		assertEquals(Arrays.asList("billno"), Arrays.asList((String[]) Views.action(view, "setVisible").get("keys")));
		billno.setEnable(null, false, -1);
		assertEquals("s", Views.action(view, "setEnable").get("policy"));
		// Text and focus go out as setFieldProperty triples; must-input and caption go as control
		// metadata, with must-input set both at top level and under item.
		billno.setText("abc");
		billno.setFocus(true);
		assertEquals(Arrays.asList(Arrays.asList("billno", "text", "abc"), Arrays.asList("billno", "focus", true)),
				Views.actions(view, "setFieldProperty"));
		billno.setMustInput(true);
		billno.setCaption(new LocaleString("No."));
		assertEquals("[[billno, {mi=true, item={mi=true}}], [billno, {caption=No.}]]",
				Views.actions(view, "updateControlMetadata").toString());
		// The same calls on an entry column become grid calls: visible, lock carrying the row,
		// setColEditorProp, and setColProp for the header text.
		material.setVisible(null, false);
		material.setEnable("", false, 1);
		material.setMustInput(true);
		material.setCaption(new LocaleString("Item"));
		assertEquals(Arrays.asList("entryentity.visible[{vi=false, k=[material], o=s}]",
				"entryentity.lock[{r=1, k=material, l=false, o=s}]", "entryentity.setColEditorProp[material, mi, true]",
				"entryentity.setColProp[material, header, Item]"), calls(view));
		// setCaption also changes the display name read back on the server side.
		assertEquals("No.", billno.getDisplayName().toString());
	}

	/**
	 * Bill 1 marks phone as private on open, and a refresh sends only the masked text. Asking for
	 * the plain text sends it through setPlainText and turns both privacy flags off in the same
	 * response.
	 */
	@Test
	void privateFieldIsMaskedUntilThePlainTextIsAskedFor() throws JsonProcessingException {
		FormView view = openBill(null);
		assertEquals("[[phone, {item={privacy={canshowdetail=true, isprivacy=true}}}]]",
				Views.actions(view, "updateControlMetadata").toString());
		view.updateView("phone");
		assertEquals(Arrays.asList(Arrays.asList("phone", "v", "138****5678")), Views.actions(view, "setFieldProperty"));

		((FieldEdit) view.getControl("phone")).getPlainText(-1);
		assertEquals("[{\"a\":\"InvokeControlMethod\",\"p\":[{\"key\":\"phone\",\"methodname\":\"setPlainText\","
				+ "\"args\":[{\"v\":\"13812345678\"}]}]},{\"a\":\"updateControlMetadata\",\"p\":[\"phone\","
				+ "{\"item\":{\"privacy\":{\"canshowdetail\":false,\"isprivacy\":false}}}]}]",
				new ObjectMapper().writeValueAsString(view.getActionResult()));

		// A new bill of a bill form shows its own values in clear.
		FormView added = Views.open("demo_bill");
		((FieldEdit) added.getControl("phone")).postBack("13900001111", -1, -1);
		added.getActionResult();
		added.updateView("phone");
		assertEquals(Arrays.asList(Arrays.asList("phone", "v", "13900001111")), Views.actions(added, "setFieldProperty"));

		// A field masked for good refuses its clear text and stays masked.
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_srcbill");
		open.put("pkId", "701");
		FormView source = Views.open(open);
		source.getActionResult();
		((FieldEdit) source.getControl("contact")).getPlainText(-1);
		// The whole response is read as text: it must hold the refusal message and no isprivacy
		// flag at all.
		String sent = source.getActionResult().toString();
		assertTrue(sent.contains("无权在PC查看字段contact的明文。") && !sent.contains("isprivacy"), sent);
		source.updateView("contact");
		assertEquals(Arrays.asList(Arrays.asList("contact", "v", "137****1111")), Views.actions(source, "setFieldProperty"));
	}

	@Test
	void lockedFieldsAndDefaultFilters() {
		// Bill 1 is audited, and the bill number is locked in the submitted and audited states.
		FormView view = openBill(null);
		// The locked field throws before any write, so the stored number DB-0001 stays.
		KDBizException e = assertThrows(KDBizException.class,
				() -> ((FieldEdit) view.getControl("billno")).postBack("B-9", -1, -1));
		assertEquals("无法修改锁定字段单据编号的值。", e.getMessage());
		assertEquals("DB-0001", view.getModel().getValue("billno"));
		// Entry fields are locked by their lock mask only, which the sample leaves empty.
		((FieldEdit) view.getControl("material")).postBack("Pen", 0, -1);
		assertEquals("Pen", view.getModel().getValue("material", 0));

		// The filled bill number yields one default filter on billno, and the material column
		// yields none.
		assertEquals("[{Value=[DB-0001], Compare=[67], FieldName=[billno]}]",
				((FieldEdit) view.getControl("billno")).getDefaultFilters().toString());
		assertTrue(((FieldEdit) view.getControl("material")).getDefaultFilters().isEmpty());

		// Bill 2 is saved, which locks as the new status: its unit prices are locked.
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		open.put("pkId", "2");
		FormView saved = Views.open(open);
		// The price is posted to row 0 as a number.
		assertThrows(KDBizException.class, () -> ((FieldEdit) saved.getControl("price")).postBack(5, 0, -1));
		// A lock in the new status that the client holds for the bill number, on bill 2 and on a new bill.
		for (FormView locked : Arrays.asList(saved, Views.open("demo_bill"))) {
			((IClientViewProxy) locked.getService(IClientViewProxy.class)).setControlMetaState("billno", "l", 1);
			// With that lock state held on the client proxy, the post is refused on both the saved
			// bill and the new one.
			assertThrows(KDBizException.class, () -> ((FieldEdit) locked.getControl("billno")).postBack("B-9", -1, -1));
		}
	}
}
