package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * The bindings of a form's controls, kept in its runtime metadata as the control "_bindermap_":
 * e.g. "PROPERTY.child" to the keys of the controls bound to the children of that property.
 */
public class BinderMap extends Control {
	/**
	 * Starts empty and is never replaced. getMap hands out this map itself, so callers fill it in
	 * place.
	 */
	private Map<String, Object> map = new HashMap<>();

	public Map<String, Object> getMap() {
		return map;
	}
}
