package kd.bos.form.field.events;

import kd.bos.form.flex.event.FlexControlMetaPreRenderEvent;

/**
 * Hears a flex field before the controls of its panel go to the client; a listener may edit them.
 */
public interface FlexControlMetaPreRenderListener {
	/**
	 * Edits to the event's items are what the client receives.
	 */
	void flexControlMetaPreRender(FlexControlMetaPreRenderEvent evt);
}
