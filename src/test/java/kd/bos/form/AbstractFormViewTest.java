/*
 * Checks how a FormView of the demo bill queues client actions and routes callbacks: each test
 * logs in, opens the view, drains its first actions and registers a plugin that records confirm
 * and close callbacks, and the request context is cleared after each test.
 */
package kd.bos.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;

class AbstractFormViewTest {
	private FormView view;
	/**
	 * Callbacks the plugin heard, as "<id>=<value>" strings, in arrival order.
	 */
	private final List<Object> heard = new ArrayList<>();

	@BeforeEach
	void open() {
		Views.login();
		view = Views.open("demo_bill");
		// Drains the actions queued by opening, so each test sees only its own.
		view.getActionResult();
		AbstractFormPlugin plugin = new AbstractFormPlugin() {
			@Override
			public void confirmCallBack(MessageBoxClosedEvent e) {
				heard.add(e.getCallBackId() + "=" + e.getResult());
			}

			@Override
			public void closedCallBack(ClosedCallBackEvent e) {
				heard.add(e.getActionId() + "=" + e.getReturnData());
			}
		};
		// Bound to the view and registered with its plugin proxy, so the view's confirm and close
		// callbacks reach it.
		plugin.setView(view);
		((FormViewPluginProxy) view.getService(FormViewPluginProxy.class)).registerPlugin(plugin);
	}

	@AfterEach
	void logout() {
		// Clears the request context that the login set up.
		RequestContext.set(null);
	}

	@Test
	void messagesAndStatesGoToTheClient() {
		view.showMessage("saved", "details", MessageTypes.Default);
		view.showErrMessage("failed", "Save");
		view.setVisible(false, "amount");
		view.setEnable(true, "billno");
		view.openUrl("http://localhost/help");
		view.download("http://localhost/file");
		view.showFieldTip(new FieldTip(FieldTip.FieldTipsLevel.Error, "billno", "required"));
		List<Object> actions = view.getActionResult();
		// Each action is a map whose "a" entry names it; they come back in call order, and a
		// second read returns none.
		List<Object> names = new ArrayList<>();
		for (Object a : actions) {
			names.add(((Map<?, ?>) a).get("a"));
		}
		assertEquals(java.util.Arrays.asList("showMessage", "showErrMsg", "setVisible", "setEnable", "openUrl",
				"download", "showFieldTips"), names);
		assertTrue(view.getActionResult().isEmpty());
	}

	@Test
	void confirmAnswerReachesTheListener() {
		view.showConfirm("Delete?", MessageBoxOptions.YesNo, new ConfirmCallBackListener("delete"));
		assertEquals("delete", Views.action(view, "showConfirm").get("id"));
		// Only the first answer for the callback id is heard; the later No adds nothing.
		view.confirmCallBack("delete", MessageBoxResult.Yes.getValue());
		view.confirmCallBack("delete", MessageBoxResult.No.getValue());
		assertEquals(Collections.singletonList("delete=Yes"), heard);
	}

	@Test
	void operationResultShowsItsOneError() {
		OperationResult result = new OperationResult();
		result.setSuccess(false);
		OperateErrorInfo error = new OperateErrorInfo();
		error.setMessage("number taken");
		result.addErrorInfo(error);
		view.showOperationResult(result, "save");
		// The lone error's message appears in the queued actions.
		assertTrue(view.getActionResult().toString().contains("number taken"));
	}

	@Test
	void childReturnsDataToItsParent() {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_mobile");
		FormShowParameter child = FormShowParameter.createFormShowParameter(open);
		// "pick" is the action id the parent hears when the child closes.
		child.setCloseCallBack(new CloseCallBack("any", "pick"));
		view.showForm(child);
		assertEquals("demo_mobile", Views.action(view, "showForm").get("formId"));

		FormView childView = (FormView) view.getView(child.getPageId());
		// After returning data and closing, the parent heard pick=B-001 once and the closed child
		// is no longer found by its page id.
		childView.returnDataToParent("B-001");
		childView.close();
		assertEquals(Collections.singletonList("pick=B-001"), heard);
		assertEquals(null, view.getView(child.getPageId()));
	}

	@Test
	void emptyActionListSendsNothing() {
		// With no actions queued, sending adds nothing and the action list stays empty.
		view.sendFormAction(view);
		assertTrue(view.getActionResult().isEmpty());
	}
}
