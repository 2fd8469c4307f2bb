package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * Raised while the client configuration of a form is built, so plugins can add the metadata of
 * custom controls and name controls the client hides. The source is the form's show parameter.
 */
public class LoadCustomControlMetasArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as given, not copied, so changes made here land in the configuration being built.
	 */
	private final Map<String, Object> config;
	/**
	 * Both lists start empty for each event; plugins add to them rather than replace them.
	 */
	private final List<Map<String, Object>> items = new ArrayList<>();
	private final List<String> invisibleInstructions = new ArrayList<>();

	public LoadCustomControlMetasArgs(Object source, Map<String, Object> config) {
		super(source);
		this.config = config;
	}

	/**
	 * The client configuration being built.
	 */
	public Map<String, Object> getConfig() {
		return config;
	}

	/**
	 * The custom control metadata to send; plugins add to it.
	 */
	public List<Map<String, Object>> getItems() {
		return items;
	}

	/**
	 * Keys of the controls the client is to hide; plugins add to it.
	 */
	public List<String> getInvisibleInstructions() {
		return invisibleInstructions;
	}
}
