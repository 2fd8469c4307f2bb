package kd.bos.form.container;

/**
 * A tab container; its items are the tab pages, or forms shown in it, each known by its key.
 */
public class Tab extends Container {

	/**
	 * Brings the tab page of the given key to the front on the client.
	 */
	public void activeTab(String tabKey) {
		// Only the client is told; this control records no current page of its own.
		clientViewProxy.invokeControlMethod(getKey(), "activeTab", tabKey);
	}
}
