package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an SQL statement piece by piece together with its parameter values.
 */
public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text) {
		sql.append(text);
		return this;
	}

	/**
	 * Appends "field in (?,?,...)", one parameter per value.
	 */
	public SqlBuilder appendIn(String field, Object... values) {
		// Example: appendIn("id", 1, 2) adds "id in (?,?)" and params 1, 2. No values adds "id in
		// ()" and no param.
		sql.append(field).append(" in (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			params.add(values[i]);
		}
		sql.append(')');
		return this;
	}

	String getSql() {
		return sql.toString();
	}

	Object[] getParams() {
		// A new array on each call.
		return params.toArray();
	}
}
