package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * Raised while a form is shown, so plugins can add the client metadata of controls they create at
 * run time.
 */
public class OnCreateDynamicUIMetasArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty and is never replaced, so what each plugin adds stays for the next one.
	 */
	private final List<Map<String, Object>> dynamicUIMetas = new ArrayList<>();

	public OnCreateDynamicUIMetasArgs(Object source) {
		super(source);
	}

	/**
	 * The metadata of the created controls; plugins add to it.
	 */
	public List<Map<String, Object>> getDynamicUIMetas() {
		return dynamicUIMetas;
	}
}
