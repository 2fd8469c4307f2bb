package kd.bos.permission.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A user's field rules on one form: fields hidden on every record, and fields hidden on the
 * records of given dimension values (organization ids, as text).
 */
public class FieldControlRules {
	private Set<String> canNotReadFields = new HashSet<>();
	/**
	 * No setters: callers fill both maps through the getters. Keys are org ids as text, e.g.
	 * "100", not numbers.
	 */
	private Map<String, Set<String>> canNotReadFieldsByDim = new HashMap<>();

	public Set<String> getCanNotReadFields() {
		return canNotReadFields;
	}

	public Map<String, Set<String>> getCanNotReadFieldsByDim() {
		return canNotReadFieldsByDim;
	}
}
