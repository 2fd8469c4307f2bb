package kd.bos.db;

/**
 * The database layer's SQL parameter; the same as the data entity layer's.
 */
public class SqlParameter extends kd.bos.dataentity.SqlParameter {

	public SqlParameter(String name, int dbType, Object value) {
		// Only passes through; dbType becomes the JDBC target type when DB binds it.
		super(name, dbType, value);
	}
}
