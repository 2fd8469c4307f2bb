package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * The business rules of one entity, by the entity's key.
 */
public class EntityBR {
	private String key;
	/**
	 * Starts empty; the getter returns this live list, not a copy.
	 */
	private List<AbstractRule> rules = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public List<AbstractRule> getRules() {
		return rules;
	}
}
