package mpi.annex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The PostgreSQL test database, taken from the system properties annex.test.db.url,
 * annex.test.db.user and annex.test.db.password (set in the pom, overridable with -D).
 */
public class TestDatabase {
	public static String url() {
		return System.getProperty("annex.test.db.url", "jdbc:postgresql://localhost:5432/test");
	}

	public static String user() {
		return System.getProperty("annex.test.db.user", "postgres");
	}

	public static String password() {
		return System.getProperty("annex.test.db.password", "");
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(url(), user(), password());
	}
}
