package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/**
 * A control that holds other controls.
 */
public class Container extends Control {
	private List<Control> items = new ArrayList<>();

	public List<Control> getItems() {
		// Returns the list itself, so callers add and remove children on it directly.
		return items;
	}
}
