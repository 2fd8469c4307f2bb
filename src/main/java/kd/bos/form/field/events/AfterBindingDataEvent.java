package kd.bos.form.field.events;

import java.util.EventObject;

/**
 * Raised by a basedata field when it binds a value for the client; a listener may name other
 * properties to display and to show in the edit box instead of the configured ones.
 */
public class AfterBindingDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Final, so a listener reads the bound value but chooses only the two texts below.
	 */
	private final Object dataEntity;
	/**
	 * Both start null, so without a listener the configured properties are kept.
	 */
	private String displayProp;
	private String editSearchProp;

	public AfterBindingDataEvent(Object source, Object dataEntity) {
		super(source);
		this.dataEntity = dataEntity;
	}

	/**
	 * The bound basedata value.
	 */
	public Object getDataEntity() {
		return dataEntity;
	}

	/**
	 * Text to display, or blank to keep the configured one.
	 */
	public String getDisplayProp() {
		return displayProp;
	}

	/**
	 * The last listener to set it wins.
	 */
	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}

	/**
	 * Text shown while editing, or blank to keep the configured one.
	 */
	public String getEditSearchProp() {
		return editSearchProp;
	}

	public void setEditSearchProp(String editSearchProp) {
		this.editSearchProp = editSearchProp;
	}
}
