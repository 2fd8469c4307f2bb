/*
 * Checks that a mobile form view's plugin proxy passes upload, locate and refresh only to
 * registered plugins that implement IMobFormPlugin and override the method. Plugins record what
 * they hear in a shared static list, which the AfterEach clears along with the request context.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.events.LocateEvent;
import kd.bos.context.RequestContext;
import kd.bos.form.Views;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.TimeZoneLocationEvent;
import kd.bos.mvc.form.MobileFormView;

class MobFormViewPluginProxyTest {
	/**
	 * Static, so the nested plugin classes can write to it; it is cleared after each test.
	 */
	private static final List<String> heard = new ArrayList<>();

	/** A mobile plugin that overrides only upload, locate and refresh. */
	public static class MobilePlugin extends AbstractFormPlugin implements IMobFormPlugin {
		@Override
		public void uploadFile(UploadEvent e) {
			heard.add("upload " + Arrays.toString(e.getUrls()));
		}

		@Override
		public void locate(LocateEvent e) {
			heard.add("locate");
		}

		@Override
		public void refreshData() {
			heard.add("refresh");
		}
	}

	/** A plugin that has the method but is no mobile plugin. */
	public static class PlainPlugin extends AbstractFormPlugin {
		/**
		 * It has the same signature as the mobile refresh but is no override, so the proxy must
		 * not call it.
		 */
		public void refreshData() {
			heard.add("plain refresh");
		}
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
		heard.clear();
	}

	@Test
	void mobileEventsReachOnlyMobilePluginsThatOverrideThem() {
		Views.login();
		MobileFormView view = (MobileFormView) Views.open("demo_mobile");
		FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
		proxy.registerPlugin(new PlainPlugin());
		proxy.registerPlugin(new MobilePlugin());

		view.uploadFile(Collections.singletonList("files/a.png"));
		view.locate(Collections.singletonMap("lng", 120.1));
		// MobilePlugin does not override the time zone locate, so this call adds nothing to the
		// list.
		view.timeZoneLocate(Collections.singletonMap("zone", "Asia/Shanghai"));
		view.refreshData();
		// The entries follow the order of the calls, and "plain refresh" is absent.
		assertEquals(Arrays.asList("upload [files/a.png]", "locate", "refresh"), heard);
	}
}
