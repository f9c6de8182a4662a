/*
 * Gives tests the database settings, each read from a system property with a fallback, plus
 * helpers to open a connection, read a file as UTF-8 and run an SQL script.
 */
package mpi.annex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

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

	public static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/** runs the statements of an SQL script, separated by ';', without its comment lines */
	public static void runScript(Connection con, String script) throws SQLException {
		Statement st = con.createStatement();
		// (?m) makes ^ and $ match at every line, so lines starting with "--" are blanked before
		// splitting; indented comments and comments after code stay.
		for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
			// This skips empty pieces, such as the text after the final ';'.
			if (sql.trim().length() > 0) {
				st.execute(sql);
			}
		}
		st.close();
	}
}
