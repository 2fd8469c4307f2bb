package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Runs SQL over JDBC on the one database named by the system property "bos.db.url" (default: an
 * in-memory H2 in PostgreSQL mode that lives as long as the JVM). When the database is first
 * opened, the schema in the classpath file db/schema.sql is run, then the rows of db/data.sql if there is one.
 */
public class DB {
	private static final String URL_KEY = "bos.db.url";
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes. Every call
	 * here opens and closes its own connection.
	 */
	private static final String DEFAULT_URL = "jdbc:h2:mem:bos;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";
	private static final String SCHEMA = "db/schema.sql";
	private static final String SAMPLE_DATA = "db/data.sql";
	/**
	 * Read and set only inside the synchronized open.
	 */
	private static boolean schemaRun;

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSql(), sql.getParams(), handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		// A new connection per call, closed together with the statement and result set.
		try (Connection con = open(); PreparedStatement ps = prepare(con, sql, params);
				ResultSet rs = ps.executeQuery()) {
			return handler.handle(rs);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS, e.getMessage());
		}
	}

	/**
	 * The rows the query gives, as a data set whose field names are the column labels; text columns are
	 * read as strings.
	 *
	 * @param algoKey names the query
	 */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, rs -> {
			String[] names = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < names.length; i++) {
				// Labels, not names, so an alias in the query becomes the field name.
				names[i] = rs.getMetaData().getColumnLabel(i + 1);
			}
			List<Row> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] values = new Object[names.length];
				for (int i = 0; i < names.length; i++) {
					Object value = rs.getObject(i + 1);
					// A Clob is read as a string while the connection is still open.
					values[i] = value instanceof java.sql.Clob ? rs.getString(i + 1) : value;
				}
				rows.add(new Row(names, values));
			}
			return new DataSet(names, rows);
		});
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		try (Connection con = open(); PreparedStatement ps = prepare(con, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.bOS, e.getMessage());
		}
	}

	public static DBType getDBType(DBRoute route) {
		// The route is ignored; the type comes from the URL. The default H2 URL in PostgreSQL mode
		// reports PostgreSQL.
		String url = url().toLowerCase();
		if (url.startsWith("jdbc:postgresql:") || url.contains(";mode=postgresql")) {
			return DBType.PostgreSQL;
		}
		return url.startsWith("jdbc:h2:") ? DBType.H2 : DBType.Unknown;
	}

	private static String url() {
		return System.getProperty(URL_KEY, DEFAULT_URL);
	}

	private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		// Null params mean no parameters. JDBC positions start at 1.
		for (int i = 0; params != null && i < params.length; i++) {
			if (params[i] instanceof kd.bos.dataentity.SqlParameter) {
				kd.bos.dataentity.SqlParameter p = (kd.bos.dataentity.SqlParameter) params[i];
				// The parameter's dbType is passed as the JDBC target SQL type.
				ps.setObject(i + 1, p.getValue(), p.getDbType());
			} else {
				ps.setObject(i + 1, params[i]);
			}
		}
		return ps;
	}

	/**
	 * Synchronized so that only one thread runs the scripts.
	 */
	private static synchronized Connection open() throws SQLException {
		Connection con = DriverManager.getConnection(url());
		if (!schemaRun) {
			try (Statement st = con.createStatement()) {
				for (String script : new String[] { SCHEMA, SAMPLE_DATA }) {
					// Splits on every ";" and skips blank pieces, such as the one after the last
					// statement.
					for (String statement : readScript(script).split(";")) {
						if (!statement.trim().isEmpty()) {
							st.execute(statement);
						}
					}
				}
			} catch (SQLException | RuntimeException e) {
				// On failure, schemaRun stays false, so the next open runs the scripts again from
				// the start.
				con.close();
				throw e;
			}
			schemaRun = true;
		}
		return con;
	}

	/**
	 * The text of a classpath script; the schema must be there, the sample data may be missing.
	 */
	private static String readScript(String script) {
		try (InputStream in = DB.class.getClassLoader().getResourceAsStream(script)) {
			if (in == null) {
				if (SCHEMA.equals(script)) {
					throw new IllegalStateException("missing classpath resource " + SCHEMA);
				}
				return "";
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
