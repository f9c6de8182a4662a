/*
 * Tests SearchHSQLDB in two roles. It scans a list of EAF files for tier names, tier types and
 * participants, and it ingests one parsed transcription into the search tables over JDBC.
 * createSchema, which SearchEngineTest also uses, runs the main schema script under another schema
 * name. The scan test waits on the initialisation progress and then checks the sorted metadata,
 * the problem files, and copying the result to a second instance. The ingest test uses an
 * in-memory HSQLDB, changes two annotation values, ingests twice and reads the stored rows back.
 */
package mpi.annex.search;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import mpi.annex.TestDatabase;
import mpi.annex.data.AnnexAnnotation;
import mpi.annex.data.AnnexParser;
import mpi.annex.data.AnnexTier;
import mpi.annex.data.AnnexTranscription;

import org.junit.Test;

public class SearchHSQLDBTest {
	static final File DIR = new File("src/test/resources/search");

	/** runs the schema file of the main resources, with the schema renamed */
	static void createSchema(Connection con, String schema) throws Exception {
		String sql = TestDatabase.read("src/main/resources/search-schema.sql");
		// Renames both "SCHEMA search" and every "search." prefix, so any other "search." text in
		// the script would be renamed as well.
		TestDatabase.runScript(con, sql.replace("SCHEMA search", "SCHEMA " + schema).replace("search.", schema + "."));
	}

	private static void waitFor(SearchHSQLDB ingester) throws InterruptedException {
		// Waits at most 100 × 50 ms = 5 s and asserts nothing itself, so each caller checks the
		// progress afterwards.
		for (int i = 0; i < 100 && ingester.getDomainInitializationProgress() < 1; i++) Thread.sleep(50);
	}

	@Test
	public void domainScanSkipsBrokenFileAndCanBeCopied() throws Exception {
		File search = new File(DIR, "search.eaf");
		File other = new File(DIR, "other.eaf");
		File broken = new File(DIR, "broken.eaf");
		ArrayList files = new ArrayList(Arrays.asList(new File[] {search, broken, other}));
		SearchHSQLDB ingester = new SearchHSQLDB("search");
		ingester.setDomain(files);
		waitFor(ingester);

		assertEquals(1f, ingester.getDomainInitializationProgress(), 0f);
		// The values of the files that parsed are merged, without duplicates and sorted. A tier
		// with no participant contributes "unknown".
		assertEquals(Arrays.asList(new String[] {"gloss", "notes", "utt", "words"}), ingester.getTierNames());
		assertEquals(Arrays.asList(new String[] {"comment", "gloss", "utterance", "word"}), ingester.getTierTypes());
		assertEquals(Arrays.asList(new String[] {"Anna", "Bob", "Carl", "unknown"}), ingester.getParticipants());
		assertEquals(Arrays.asList(new File[] {broken}), ingester.getProblemFiles());
		assertEquals(Arrays.asList(new File[] {search, other}), ingester.getDomain());
		// The broken file is dropped from the domain and the order of the rest is kept, while the
		// list that was passed in still holds three files.
		assertEquals(3, files.size());

		SearchHSQLDB copy = new SearchHSQLDB("search");
		// Takes the domain and scan results of another instance, and the copy is then compared
		// with the original field by field.
		copy.setDomain(ingester);
		waitFor(copy);
		assertEquals(1f, copy.getDomainInitializationProgress(), 0f);
		assertEquals(ingester.getDomain(), copy.getDomain());
		assertEquals(ingester.getTierNames(), copy.getTierNames());
		assertEquals(ingester.getTierTypes(), copy.getTierTypes());
		assertEquals(ingester.getParticipants(), copy.getParticipants());
	}

	@Test
	public void ingestIntoHsqldbCutsLongValuesAndReplacesNul() throws Exception {
		// A named in-memory database, separate from the test database. SHUTDOWN at the end
		// discards it.
		Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:b_ingest", "SA", "");
		createSchema(con, "search");
		AnnexTranscription transcription = new AnnexTranscription("B-node", AnnexParser.EAF_TYPE, new File(DIR, "search.eaf"));
		// Index 1 is the words tier, which has the tier_id 1 in the rows checked below.
		AnnexTier words = (AnnexTier) transcription.getTiers().get(1);
		// 2700 characters are stored cut to 2600 followed by "...", which makes the 2603 checked
		// below.
		char[] longValue = new char[2700];
		Arrays.fill(longValue, 'x');
		((AnnexAnnotation) words.annotations.get(0)).value = new String(longValue);
		((AnnexAnnotation) words.annotations.get(1)).value = "c\0t";

		SearchHSQLDB ingester = new SearchHSQLDB("search");
		assertEquals(12, ingester.ingestCounting(transcription, con));
		// a second ingest replaces the first
		assertEquals(12, ingester.ingestCounting(transcription, con));

		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery("SELECT * FROM search.tiers ORDER BY tier_id");
		// The transcription's node id is stored in each tier row, and a tier with no locale or
		// participant stores null and "unknown".
		String[] expected = {"0 utt utterance en Anna 4 -1 0 B-node", "1 words word null Bob 7 -1 0 B-node", "2 gloss gloss null unknown 1 1 0 B-node"};
		for (int i = 0; i < expected.length; i++) {
			assertTrue(rs.next());
			String row = rs.getString(1);
			for (int c = 2; c <= 9; c++) row += " " + rs.getString(c);
			assertEquals(expected[i], row);
		}
		assertFalse(rs.next());

		rs = st.executeQuery("SELECT COUNT(*) FROM search.annotations");
		rs.next();
		assertEquals(12, rs.getInt(1));
		// Ids 4 and 5 hold the two changed words annotations, after utt's annotations, so ids
		// follow tier order.
		rs = st.executeQuery("SELECT * FROM search.annotations WHERE ann_id IN (4, 5, 11) ORDER BY ann_id");
		rs.next();
		assertEquals(2603, rs.getString(2).length());
		assertTrue(rs.getString(2).endsWith("xxx..."));
		assertEquals("0 0 300 -1 true 1", rs.getInt(3) + " " + rs.getLong(4) + " " + rs.getLong(5) + " " + rs.getInt(6) + " " + rs.getBoolean(7) + " " + rs.getInt(8));
		rs.next();
		// The NUL character in "c\0t" is stored as '*'.
		assertEquals("c*t", rs.getString(2));
		rs.next();
		assertEquals("run.PST 0 9 false 2", rs.getString(2) + " " + rs.getInt(3) + " " + rs.getInt(6) + " " + rs.getBoolean(7) + " " + rs.getInt(8));
		// SHUTDOWN closes the in-memory database, so none of its data remains for a later
		// connection to b_ingest.
		st.execute("SHUTDOWN");
		con.close();
	}
}
