package kd.bos.form.flex.event;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Event given to the form's listeners after the basedata service has built the flex panel's control meta and
 * before it goes to the client; listeners edit the same items.
 */
public class FlexControlMetaPreRenderEvent extends FlexControlMetaEvent {
	private static final long serialVersionUID = 1L;

	/**
	 * Same arguments as the base event; only the type differs, so listeners can tell the
	 * pre-render stage apart.
	 */
	public FlexControlMetaPreRenderEvent(Object source, String formId, String flexKey, DynamicObject baseData,
			List<Long> flexPropertyIds) {
		super(source, formId, flexKey, baseData, flexPropertyIds);
	}
}
