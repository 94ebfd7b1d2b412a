/*
 * Reads db.properties from the classpath once, when the class loads, and opens a new JDBC
 * connection from its url, user and password keys on each getConnection call. closeAll releases
 * the result set, statement and connection in the reverse of their creation order.
 */
package util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DBUtils {
	private static Properties props = new Properties();

	static {
		try {
			props.load(DBUtils.class.getClassLoader().getResourceAsStream("db.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Connection getConnection() {
		try {
			return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"),
					props.getProperty("password"));
		} catch (SQLException e) {
			// Wrapped unchecked, so callers need no SQLException handling.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Any of the three may be null; a failure on one skips closing the rest.
	 */
	public static void closeAll(Connection conn, Statement st, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
