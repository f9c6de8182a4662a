/*
 * Tests AnnexUtil's corpus-structure lookups against rows written once for the whole class into
 * the test database. createNodes loads the schema script, removes rows left from earlier runs by
 * their util- prefix, and inserts a small node tree and two reader entries. It then points
 * AnnexUtil at the database and closes any open instance, so the tests work on a fresh one. Each
 * test reads through AnnexUtil's static methods, and the instance is closed again after the class.
 */
package mpi.annex.util;

import static org.junit.Assert.*;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import mpi.annex.TestDatabase;
import mpi.corpusstructure.CorpusStructureDB;
import mpi.corpusstructure.UnknownNodeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AnnexUtilTest {
	// id, name, format, type, url, parent
	private static final Object[][] NODES = {
		{"util-root", "corpus", null, 1, null, null},
		{"util-session", "session", null, 2, null, "util-root"},
		{"util-eaf", "a.eaf", "text/x-eaf+xml", 3, "file:/data/util/a.eaf", "util-session"},
		{"util-wav", "a.wav", "audio/x-wav", 16, "file:/data/util/a.wav", "util-session"},
		{"util-sub", "sub", null, 2, null, "util-session"},
		{"util-mpg", "a.mpg", "video/mpeg", 16, "file:/data/util/a.mpg", "util-sub"},
		{"util-cha", "a.cha", "text/x-chat", 3, null, null},
		{"util-sbx", "a.sbx", "text/x-shoebox-text", 3, null, null},
		{"util-tbx", "a.tbx", "text/x-toolbox-text", 3, null, null},
		{"util-txt", "a.txt", "text/plain", 3, null, null},
		{"util-htm", "a.htm", "text/html", 3, null, null},
		{"util-xml", "a.xml", "text/xml", 3, null, null},
		{"util-csv", "a.csv", "text/csv", 3, null, "util-session"},
		{"util-pdf", "a.pdf", "application/pdf", 3, null, "util-session"},
		{"util-lone", "lone.eaf", "text/x-eaf+xml", 3, null, null}};

	@BeforeClass
	public static void createNodes() throws Exception {
		Connection con = TestDatabase.connect();
		Statement st = con.createStatement();
		TestDatabase.runScript(con, TestDatabase.read("stubs/corpusstructure.sql"));
		// Reader rows are removed together with the nodes they name, so a rerun can insert the
		// same ids again.
		st.execute("DELETE FROM corpusstructure.readers WHERE node_id LIKE 'util-%'");
		st.execute("DELETE FROM corpusstructure.nodes WHERE id LIKE 'util-%'");
		PreparedStatement ps = con.prepareStatement("INSERT INTO corpusstructure.nodes (id, name, format, type, url, parent) VALUES (?, ?, ?, ?, ?, ?)");
		for (Object[] node : NODES) {
			// Values are bound in the column order of the insert.
			for (int i = 0; i < node.length; i++) {
				ps.setObject(i + 1, node[i]);
			}
			ps.executeUpdate();
		}
		ps = con.prepareStatement("INSERT INTO corpusstructure.readers (node_id, user_name) VALUES (?, ?)");
		// alice alone may read the eaf node, while the wav node is open to everybody.
		for (String[] reader : new String[][] {{"util-eaf", "alice"}, {"util-wav", "everybody"}}) {
			ps.setString(1, reader[0]);
			ps.setString(2, reader[1]);
			ps.executeUpdate();
		}
		con.close();
		AnnexUtil.setCorpusDB(TestDatabase.url(), TestDatabase.user(), TestDatabase.password());
		AnnexUtil.closeCorpusStructureDBImpl();
	}

	@AfterClass
	public static void close() {
		AnnexUtil.closeCorpusStructureDBImpl();
	}

	@Test
	public void readAccess() {
		assertTrue(AnnexUtil.hasAccessTo("alice", "util-eaf"));
		// A named reader grants access only to that user, so bob and a null user are refused.
		assertFalse(AnnexUtil.hasAccessTo("bob", "util-eaf"));
		assertFalse(AnnexUtil.hasAccessTo(null, "util-eaf"));
		// An everybody entry grants access to any user, even a null, anonymous or blank one.
		assertTrue(AnnexUtil.hasAccessTo(null, "util-wav"));
		assertTrue(AnnexUtil.hasAccessTo("anonymous", "util-wav"));
		assertTrue(AnnexUtil.hasAccessTo(" ", "util-wav"));
		assertTrue(AnnexUtil.hasAccessTo("bob", "util-wav"));
	}

	@Test
	public void urlAndFilePath() throws Exception {
		assertEquals(new URL("file:/data/util/a.eaf"), AnnexUtil.getURLFor("util-eaf"));
		// The file path is the path part of the node's file URL; a null id yields null.
		assertEquals("/data/util/a.eaf", AnnexUtil.getFilePathFor("util-eaf"));
		assertNull(AnnexUtil.getFilePathFor(null));
	}

	@Test
	public void typeFromFormat() {
		String[] ids = {"util-eaf", "util-cha", "util-sbx", "util-tbx", "util-txt", "util-htm", "util-xml", "util-csv", "util-pdf", null};
		int[] types = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			types[i] = AnnexUtil.getTypeFor(ids[i]);
		}
		// Chat is 1, shoebox and toolbox share 2, plain is 3, html 4, xml 5 and csv 6; pdf and a
		// null id give -1.
		assertArrayEquals(new int[] {0, 1, 2, 2, 3, 4, 5, 6, -1, -1}, types);
	}

	@Test
	public void nameAndNamePath() {
		assertEquals("a.eaf", AnnexUtil.getNameFor("util-eaf"));
		// Names are joined from the root down with slashes; a node without a parent gives only its
		// own name.
		assertEquals("corpus/session/a.eaf", AnnexUtil.getNamePathFor("util-eaf"));
		assertEquals("lone.eaf", AnnexUtil.getNamePathFor("util-lone"));
		// An unknown id gives UNKNOWN as its name, but the path lookup throws for it.
		assertEquals("UNKNOWN", AnnexUtil.getNameFor("util-none"));
		assertNull(AnnexUtil.getNameFor(null));
		try {
			AnnexUtil.getNamePathFor("util-none");
			fail();
		} catch (UnknownNodeException expected) {
		}
	}

	@Test
	public void possibleMedia() {
		// Media come from the annotation's session and from the sub-node below it, a.mpg before
		// a.wav; a node without a parent and the pdf node both get an empty list.
		assertEquals(Arrays.asList("a.mpg", "a.wav"), AnnexUtil.getPossibleMediaFor("util-eaf"));
		assertEquals(new ArrayList(), AnnexUtil.getPossibleMediaFor("util-lone"));
		assertEquals(new ArrayList(), AnnexUtil.getPossibleMediaFor("util-pdf"));
	}

	@Test
	public void closeAndReopen() {
		CorpusStructureDB old = AnnexUtil.getCorpusStructureDB();
		AnnexUtil.closeCorpusStructureDBImpl();
		try {
			// The closed instance no longer answers.
			old.getNode("util-eaf");
			fail();
		} catch (RuntimeException expected) {
		}
		// The next lookup opens a new instance.
		assertEquals("a.eaf", AnnexUtil.getNameFor("util-eaf"));
		assertNotSame(old, AnnexUtil.getCorpusStructureDB());
	}
}
