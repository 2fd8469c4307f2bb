package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

/**
 * The field rule that applies to one record for one user: the fields the user may not read.
 */
public class FieldControlRule {
	/**
	 * Returned and set as is, not copied: changing the set changes the rule.
	 */
	private Set<String> canNotReadFields = new HashSet<>();

	public Set<String> getCanNotReadFields() {
		return canNotReadFields;
	}

	public void setCanNotReadFields(Set<String> canNotReadFields) {
		this.canNotReadFields = canNotReadFields;
	}
}
