package kd.bos.form.plugin;

import kd.bos.bill.events.LocateEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.TimeZoneLocationEvent;

/**
 * The events of a form plugin on a mobile client. Each does nothing unless the plugin overrides
 * it, and MobFormViewPluginProxy calls only the plugins that override it.
 */
public interface IMobFormPlugin {
	/** Files were uploaded from the device. */
	default void uploadFile(UploadEvent e) {
	}

	/** The device reported its location. */
	default void locate(LocateEvent e) {
	}

	/** The device reported its time zone. */
	default void timeZoneLocate(TimeZoneLocationEvent e) {
	}

	/** The user pulled to refresh the page's data. */
	default void refreshData() {
	}
}
