package kd.bos.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;

class FormShowParameterTest {

	@BeforeEach
	void login() {
		Views.login();
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	@Test
	void opensABillFromTheClientsMap() {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		open.put("caption", "Bill 1");
		open.put("customParams", "%7B%22origin%22%3A%22menu%22%7D");
		open.put("color", "red");
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(open);
		assertTrue(parameter instanceof BillShowParameter);
		assertSame(OperationStatus.ADDNEW, parameter.getStatus());
		assertEquals("Bill 1", parameter.getCaption());
		assertEquals("menu", parameter.getCustomParam("origin"));
		assertEquals("red", parameter.getCustomParam("color"));

		FormView view = (FormView) parameter.createView();
		assertTrue(view instanceof BillView);
		view.initialize(parameter);
		view.loadData();
		assertEquals("customer", view.getControl("Customer").getKey());
		assertEquals(0, ((Number) Views.actions(view, "setFieldProperty").stream()
				.filter(p -> "amount".equals(p.get(0))).findFirst().get().get(2)).intValue());

		Map<String, Object> config = parameter.createClientConfig(new HashMap<>());
		assertEquals("demo_bill", config.get("formId"));
		assertEquals(parameter.getPageId(), config.get("pageId"));
	}

	@Test
	void pkIdOpensTheStoredBillForEditOrView() {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		open.put("pkId", "1");
		FormView view = Views.open(new HashMap<>(open));
		assertSame(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
		assertEquals("DB-0001", view.getModel().getValue("billno"));
		open.put("Status", String.valueOf(OperationStatus.VIEW.getValue()));
		assertSame(OperationStatus.VIEW, FormShowParameter.createFormShowParameter(open).getStatus());
	}

	@Test
	void jsonRoundTripKeepsTheParameter() {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(open);
		parameter.setCustomParam("origin", "menu");
		parameter.setCloseCallBack(new CloseCallBack("demo.Plugin", "pick"));
		String pageId = parameter.getPageId();
		FormShowParameter copy = FormShowParameter.fromJsonString(FormShowParameter.toJsonString(parameter));
		assertTrue(copy instanceof BillShowParameter);
		assertEquals(pageId, copy.getPageId());
		assertEquals("menu", copy.getCustomParam("origin"));
		assertEquals("pick", copy.getCloseCallBack().getActionId());
		assertEquals("demo", copy.getFormConfig().getAppId());
	}

	@Test
	void unknownOrMissingFormIdIsRefused() {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "nosuch_form");
		KDException e = assertThrows(KDException.class, () -> FormShowParameter.createFormShowParameter(open));
		assertEquals(BosErrorCode.metaNotFound.getCode(), e.getErrorCode().getCode());
		e = assertThrows(KDException.class, () -> FormShowParameter.createFormShowParameter(new HashMap<>()));
		assertEquals(BosErrorCode.variableNotFound.getCode(), e.getErrorCode().getCode());
	}
}
