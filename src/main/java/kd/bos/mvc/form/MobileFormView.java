package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.events.LocateEvent;
import kd.bos.form.IMobileView;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.TimeZoneLocationEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.MobFormViewPluginProxy;

/**
 * The view of a mobile form: its plugins also get the mobile client's upload, locate, time-zone
 * locate and refresh events.
 */
public class MobileFormView extends FormView implements IMobileView {

	@Override
	protected FormViewPluginProxy createPluginProxy() {
		// The proxy the mobile events are fired on; getMobPluginProxy casts to it.
		return new MobFormViewPluginProxy();
	}

	private MobFormViewPluginProxy getMobPluginProxy() {
		// Holds because initialize adds the result of createPluginProxy as the plugin proxy
		// service.
		return (MobFormViewPluginProxy) getPluginProxy();
	}

	/**
	 * The client uploaded files; the urls are where they are kept.
	 */
	public void uploadFile(List<Object> urls) {
		// The urls are passed on as an array, in the order given.
		getMobPluginProxy().fireMobileUpload(new UploadEvent(this, urls.toArray()));
	}

	/**
	 * The client's location.
	 */
	public void locate(Map<String, Object> locationInfo) {
		getMobPluginProxy().fireLocate(new LocateEvent(this, locationInfo));
	}

	/**
	 * The client's time zone, from its location.
	 */
	public void timeZoneLocate(Map<String, Object> timeZoneInfo) {
		getMobPluginProxy().fireTimeZoneLocate(new TimeZoneLocationEvent(this, timeZoneInfo));
	}

	/**
	 * The user pulled the page to refresh it.
	 */
	public void refreshData() {
		getMobPluginProxy().fireRefreshData();
	}
}
