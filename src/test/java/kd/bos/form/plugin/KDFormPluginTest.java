package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.Views;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.form.FormView;

class KDFormPluginTest {

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	@Test
	void formEventsReachTheWrappedPlugin() {
		List<String> heard = new ArrayList<>();
		AbstractFormPlugin wrapped = new AbstractFormPlugin() {
			@Override
			public void propertyChanged(PropertyChangedArgs e) {
				heard.add("changed " + e.getProperty().getName());
			}

			@Override
			public void beforeDoOperation(BeforeDoOperationEventArgs e) {
				heard.add("before");
			}

			@Override
			public void afterDoOperation(AfterDoOperationEventArgs e) {
				heard.add("after " + e.getOperateKey());
			}

			@Override
			public void destory() {
				heard.add("destory");
			}
		};
		Views.login();
		FormView view = Views.open("demo_bill");
		KDFormPlugin<IFormPlugin> adapter = new KDFormPlugin<>(wrapped);
		adapter.setView(view);
		FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
		proxy.registerPlugin(adapter);

		view.getModel().setValue("billno", "B-001");
		view.invokeOperation("save");
		proxy.fireDestory();
		assertEquals(Arrays.asList("changed billno", "before", "after save", "destory"), heard);
	}
}
