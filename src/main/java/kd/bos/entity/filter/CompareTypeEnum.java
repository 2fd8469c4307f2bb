package kd.bos.entity.filter;

/**
 * Compare types known by name: those comparing a field with another field of the record.
 */
public enum CompareTypeEnum {
	/**
	 * Each id repeats its constant's name, so valueOf(getId()) gives the constant back. The
	 * operator alone does not tell a field compare from a value compare.
	 */
	FIELDEQUAL("=", "FIELDEQUAL"), FIELDNOTEQUAL("!=", "FIELDNOTEQUAL"), FIELDGREATEROREQUAL(">=", "FIELDGREATEROREQUAL"),
	FIELDGREATER(">", "FIELDGREATER"), FIELDSMALLEROREQUAL("<=", "FIELDSMALLEROREQUAL"), FIELDSMALLER("<", "FIELDSMALLER");

	private final String operator;
	private final String id;

	CompareTypeEnum(String operator, String id) {
		this.operator = operator;
		this.id = id;
	}

	/** The id a filter row names the compare type by. */
	public String getId() {
		return id;
	}

	/** The operator between the two fields. */
	public String getOperator() {
		return operator;
	}
}
