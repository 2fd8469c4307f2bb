package kd.bos.dataentity;

/**
 * A named SQL parameter: its name, its JDBC type ({@link java.sql.Types}) and its value.
 */
public class SqlParameter {
	private final String name;
	/**
	 * A java.sql.Types code, such as the one DynamicSimpleProperty.getDbType gives.
	 */
	private final int dbType;
	private final Object value;

	public SqlParameter(String name, int dbType, Object value) {
		this.name = name;
		this.dbType = dbType;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getDbType() {
		return dbType;
	}

	public Object getValue() {
		return value;
	}
}
