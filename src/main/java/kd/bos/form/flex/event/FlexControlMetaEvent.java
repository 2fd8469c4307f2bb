package kd.bos.form.flex.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Event given to a flex type's basedata service while the flex panel's control meta is built: the form, the
 * flex field, the basedata record that decides the flex properties, their ids, and the field items the client
 * gets (edited in place).
 */
public class FlexControlMetaEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String formId;
	private final String flexKey;
	/**
	 * transient: the record and the items are not serialized with the event.
	 */
	private final transient DynamicObject baseData;
	private final List<Long> flexPropertyIds;
	/**
	 * Null until setItems is called; services and listeners edit this list in place.
	 */
	private transient List<Map<String, Object>> items;

	/**
	 * Items are not a constructor argument; they must be set separately.
	 */
	public FlexControlMetaEvent(Object source, String formId, String flexKey, DynamicObject baseData,
			List<Long> flexPropertyIds) {
		super(source);
		this.formId = formId;
		this.flexKey = flexKey;
		this.baseData = baseData;
		this.flexPropertyIds = flexPropertyIds;
	}

	public String getFormId() {
		return formId;
	}

	public String getFlexKey() {
		return flexKey;
	}

	public DynamicObject getBaseData() {
		return baseData;
	}

	public List<Long> getFlexPropertyIds() {
		return flexPropertyIds;
	}

	/**
	 * The field items of the flex panel, one map per flex property ("id", "caption", "item", ...).
	 */
	public List<Map<String, Object>> getItems() {
		return items;
	}

	public void setItems(List<Map<String, Object>> items) {
		this.items = items;
	}
}
