package kd.bos.entity.rule.kflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.rule.AbstractRule;

/**
 * The KFlow rules of one entity, by the entity's key.
 */
public class EntityKF {
	private String key;
	/**
	 * Starts empty; the getter returns this live list, not a copy.
	 */
	private List<AbstractRule> kRules = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public List<AbstractRule> getKRules() {
		return kRules;
	}
}
