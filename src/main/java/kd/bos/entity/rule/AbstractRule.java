package kd.bos.entity.rule;

/**
 * A rule of an entity: what it does when its condition holds.
 */
public abstract class AbstractRule {
	/**
	 * The condition under which the rule acts; null unless set.
	 */
	private String preCondition;

	public String getPreCondition() {
		return preCondition;
	}
}
