/*
 * Checks that a form's script plugin is registered as a KDFormPlugin, hears a field change and
 * logs its release when the form closes, and that a custom plugin with no stored script is not
 * registered. Each test logs in through Views, and the AfterEach clears the request context so no
 * user carries over to the next test.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.Views;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;

class KDFormPluginTest {

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	@Test
	void theFormsScriptPluginHearsAFieldChange() {
		Views.login();
		FormView view = Views.open("demo_city");
		FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
		// The first registered plugin is expected to be the form's script plugin.
		IFormPlugin plugin = proxy.getPlugIns().get(0);
		assertTrue(plugin instanceof KDFormPlugin);
		assertEquals("kd.demo.TripRequestPlugin", plugin.getPluginName());

		((FieldEdit) view.getControl("billno")).postBack("T-001", -1, -1);
		// Takes the first argument of the first ShowNotificationMsg action; it is a map whose
		// "content" holds the message text.
		Map<?, ?> tip = (Map<?, ?>) Views.actions(view, "ShowNotificationMsg").get(0).get(0);
		assertEquals("Bill no. changed to T-001", tip.get("content"));
	}

	@Test
	void closingTheFormFiresDestory() {
		// Collects every message logged under the plugin's logger name, so the test can count them
		// after the close.
		List<String> logged = new ArrayList<>();
		Logger logger = Logger.getLogger("kd.demo.TripRequestPlugin");
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		logger.addHandler(handler);
		Views.login();
		FormView view = Views.open("demo_city");
		view.close();
		// The handler comes off before the asserts, so it does not stay on the JVM-wide logger for
		// later tests when an assert fails.
		logger.removeHandler(handler);
		// Exactly one message: closing releases the page once, and the message names that page's
		// id.
		assertEquals(1, logged.size());
		assertEquals("page " + view.getPageId() + " released", logged.get(0));
	}

	@Test
	void aScriptPluginWhoseScriptIsNotStoredIsSkipped() {
		Views.login();
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_city");
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(open);
		parameter.addCustPlugin("kd.demo.NoSuchPlugin");
		FormView view = (FormView) parameter.createView();
		view.initialize(parameter);
		view.loadData();
		FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
		// Only the form's own script plugin is registered; the added name was skipped rather than
		// failing the open.
		assertEquals(1, proxy.getPlugIns().size());
	}
}
