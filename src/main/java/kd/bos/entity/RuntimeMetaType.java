package kd.bos.entity;

/**
 * The kinds of runtime metadata of a form, by the number the metadata service knows them by;
 * Entity is an entity's type, App and Cloud describe an app and a cloud.
 */
public enum RuntimeMetaType {
	/**
	 * These numbers are what the metadata service receives. Keep each constant's number when
	 * reordering or adding.
	 */
	Config(0), Form(1), Control(2), Rule(3), KFlowRule(4), List(5), MobList(6), DecimalFields(7),
	DateTimeFields(8), PermissionControl(9), Entity(10), App(11), Cloud(12);

	private final int value;

	RuntimeMetaType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
