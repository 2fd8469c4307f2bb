package kd.bos.form.operate.webapi;

/**
 * The control strategies of assistant data, as held in its "ctrlstrategy" field: which business orgs may use a
 * record.
 */
public enum FlexPropCtrlStrategyTypeEnum {
	/** The org that created the record and its subordinates. */
	CREATORORG_AND_SUBORDINATE("1"),
	/** The org that created the record's group and its subordinates. */
	CLASSORG_AND_SUBORDINATE("2"),
	/** Only the record's own org. */
	PRIVATE("3");

	/**
	 * The code as held in ctrlstrategy, "1" to "3"; compare with it, not with ordinal(), which
	 * starts at 0.
	 */
	private final String type;

	FlexPropCtrlStrategyTypeEnum(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
