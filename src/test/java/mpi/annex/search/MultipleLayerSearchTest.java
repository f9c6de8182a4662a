/*
 * Runs multiple-layer grid queries through PostgresQuery over multilayer/ml.eaf, ingested into the
 * search schema of the test database, in the encoding the class comment describes. Before each
 * test, ingest creates the schema if it is missing, reloads the corpus-structure stub, replaces
 * the ml-1 node row and ingests the file again, so every test sees the same nine annotations.
 * search turns nine cell strings into one query string, runs it and waits until it stops
 * executing. hit then reads annotation ids per cell out of the query's searchLayers. Tests cover
 * constraints along rows and columns, L-shaped links, unconnected groups, duration and time
 * limits, and one complex SearchHit.
 */
package mpi.annex.search;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import mpi.annex.TestDatabase;
import mpi.annex.data.AnnexParser;
import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;

import org.junit.Before;
import org.junit.Test;

/**
 * Multiple-layer queries as MultipleLayerSearchPanel encodes them, over multilayer/ml.eaf:
 * tier W (type word): a 0-1000, b 1000-2000, c 2000-3000, b 3000-4000, x 4100-5000 (ann ids 0-4);
 * tier G (type pos): N 0-1500, V 1500-3000, N 3000-5000 (ids 5-7); tier O (type other): N 0-5000 (id 8).
 * Layer 1 searches " Tier Name: W", layer 2 " Tier Type: pos", layer 3 " All Tiers ".
 */
public class MultipleLayerSearchTest {
	/**
	 * Separates the fields of the encoded query, and it must be the same string that PostgresQuery
	 * splits on.
	 */
	private static final String S = "xxxSAFE_SPLITTERxxx";
	/**
	 * Every cell searches the annotation value, case-sensitive and with exact match, with the
	 * three parts joined by the mode separator.
	 */
	private static final String MODE = " AnnotationxxxMODE_SPLITTERxxx case sensitivexxxMODE_SPLITTERxxx exact match";
	/**
	 * One tier domain per layer, in layer order, appended after the third cell of that layer.
	 */
	private static final String[] TIERS = {" Tier Name: W", " Tier Type: pos", " All Tiers "};

	@Before
	public void ingest() throws Exception {
		Connection con = TestDatabase.connect();
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery("SELECT count(*) FROM information_schema.tables WHERE table_schema = 'search'");
		rs.next();
		// The schema script runs only when information_schema lists no table in 'search', so a
		// schema left by earlier runs is reused.
		if (rs.getInt(1) == 0) {
			TestDatabase.runScript(con, TestDatabase.read("src/main/resources/search-schema.sql"));
		}
		TestDatabase.runScript(con, TestDatabase.read("stubs/corpusstructure.sql"));
		// Deleting the ml- rows before the insert keeps the node row unique however often @Before
		// runs.
		st.execute("DELETE FROM corpusstructure.nodes WHERE id LIKE 'ml-%'");
		st.execute("INSERT INTO corpusstructure.nodes (id, name, type) VALUES ('ml-1', 'ml.eaf', 3)");
		AnnexTranscription t = new AnnexTranscription("ml-1", AnnexParser.EAF_TYPE, new File("src/test/resources/multilayer/ml.eaf"));
		// 9 is the five W, three G and one O annotations of the class comment.
		assertEquals(9, new SearchHSQLDB("search").ingestCounting(t, con));
		con.close();
	}

	/**
	 * @param times min duration, max duration, begin after, end before
	 * @param cells nine cells row by row, each "" or "pattern;right constraint;down constraint"
	 */
	private static PostgresQuery search(String times, String... cells) throws Exception {
		// The four time limits are followed by the fixed header of the three by three grid.
		String q = times + ",3, 3, 1, 1, 1";
		for (int i = 0; i < 9; i++) {
			// Appending ";;" and splitting with limit -1 always gives at least three fields. "b"
			// becomes ["b","",""], and "a;cns an=:2;" becomes ["a","cns an=:2","","",""].
			String[] c = (cells[i] + ";;").split(";", -1);
			// An empty constraint field is written as "cns none".
			q += S + c[0] + S + MODE + S + (c[1].isEmpty() ? "cns none" : c[1]) + S + (c[2].isEmpty() ? "cns none" : c[2]);
			// After cells 2, 5 and 8 the tier domain of layer i / 3 closes that layer.
			if (i % 3 == 2) q += S + TIERS[i / 3];
		}
		PostgresQuery query = new PostgresQuery(TestDatabase.url(), TestDatabase.user(), TestDatabase.password());
		query.doQuery(new ArrayList(Arrays.asList("ml-1")), q);
		while (query.isExecuting) Thread.sleep(20);
		assertEquals(1, query.getStatistics().progress, 0);
		return query;
	}

	/** "annIdOfCell,annIdOfCell,..." of hit i, for the given cells */
	private static String hit(PostgresQuery query, int i, int... cells) {
		String ids = "";
		for (int cell : cells) {
			// Cell numbers run row by row. Cell 4 is layer 1, pattern 1, and i picks the hit
			// inside that pattern's id array.
			ids += (ids.isEmpty() ? "" : ",") + query.searchLayers[cell / 3].getHitAnnIdsForPattern(cell % 3)[i];
		}
		return ids;
	}

	@Test
	public void rowWithAnnotationDistance() throws Exception {
		PostgresQuery q = search("0,0,0,0", "a;cns an=:2;", "b", "", "", "", "", "", "", "");
		assertEquals(1, q.getStatistics().nHits);
		// By the class comment, a is id 0 and the two b are ids 1 and 3, so only the pairing with
		// the later b passes this constraint.
		assertEquals("0,3", hit(q, 0, 0, 1));

		q = search("0,0,0,0", "a;cns an-:2;", "b", "", "", "", "", "", "", "");
		assertEquals(1, q.getStatistics().nHits);
		assertEquals("0,1", hit(q, 0, 0, 1));

		q = search("0,0,0,0", "a;cns ms+:0;", "b", "", "", "", "", "", "", "");
		assertEquals(1, q.getStatistics().nHits);
		assertEquals("0,3", hit(q, 0, 0, 1));

		// no constraint: any later b; nothing before a
		q = search("0,0,0,0", "b;cns none;", "a", "", "", "", "", "", "", "");
		assertEquals(0, q.getStatistics().nHits);
		q = search("0,0,0,0", "a;cns none;", "b", "", "", "", "", "", "", "");
		// Without a constraint both later b pair with the one a: two hits, but only one annotation
		// with a hit.
		assertEquals(2, q.getStatistics().nHits);
		assertEquals(1, q.getStatistics().nAnnotationsWithHit);
		Object[] frequency = (Object[]) q.getFrequencyInfo(0, 10).get(0);
		// The frequency key joins the matched values of a hit with spaces, and both hits share "a
		// b".
		assertEquals("a b", frequency[0]);
		assertEquals(2, frequency[1]);
	}

	@Test
	public void columnWithOverlap() throws Exception {
		// N on tier O (type other) overlaps both b but lies outside layer 2's tier domain
		PostgresQuery q = search("0,0,0,0", "b;;cns overlap", "", "", "N", "", "", "", "", "");
		// b 1000-2000 (id 1) overlaps N 0-1500 (id 5), and b 3000-4000 (id 3) overlaps N 3000-5000
		// (id 7). N id 8 on O is never paired.
		assertEquals(2, q.getStatistics().nHits);
		assertEquals("1,5", hit(q, 0, 0, 3));
		assertEquals("3,7", hit(q, 1, 0, 3));

		q = search("0,0,0,0", "b;;cns r overlap", "", "", "N", "", "", "", "", "");
		assertEquals(1, q.getStatistics().nHits);
		assertEquals("1,5", hit(q, 0, 0, 3));

		// Only b 3000-4000 fits inside N 3000-5000, because b 1000-2000 runs past the end of N
		// 0-1500.
		q = search("0,0,0,0", "b;;cns within", "", "", "N", "", "", "", "", "");
		assertEquals(1, q.getStatistics().nHits);
		assertEquals("3,7", hit(q, 0, 0, 3));

		// Of the two overlapping pairs, only ids 3 and 7 share a begin time, 3000.
		q = search("0,0,0,0", "b;;cns bb=:0", "", "", "N", "", "", "", "", "");
		assertEquals(1, q.getStatistics().nHits);
		assertEquals("3,7", hit(q, 0, 0, 3));
	}

	@Test
	public void lShapeFromTheMiddleCell() throws Exception {
		// cells 2, 5 and 4: c within V, N directly before V on V's tier
		PostgresQuery q = search("0,0,0,0", "", "c;;cns within", "", "N;cns an=:0;", "V", "", "", "", "");
		assertEquals(1, q.getStatistics().nHits);
		// Ids are read in the order of cells 1, 4 and 3: c (2) lies within V 1500-3000 (6), and N
		// 0-1500 (5) ends where V begins.
		assertEquals("2,6,5", hit(q, 0, 1, 4, 3));

		q = search("0,0,0,0", "", "c;;cns within", "", "N;cns an=:1;", "V", "", "", "", "");
		assertEquals(0, q.getStatistics().nHits);
	}

	@Test
	public void unconnectedGroupsAreCombined() throws Exception {
		// a b in layer 1 (two pairs) and b x in layer 3 (two pairs), layer 2 empty
		PostgresQuery q = search("0,0,0,0", "a;cns none;", "b", "", "", "", "", "", "b;cns none;", "x");
		// Each group yields two pairs, and the unconnected groups are combined as every pair with
		// every pair: 2 × 2 = 4 hits.
		assertEquals(4, q.getStatistics().nHits);
		assertEquals("0,1,1,4", hit(q, 0, 0, 1, 7, 8));
		assertEquals("0,3,3,4", hit(q, 3, 0, 1, 7, 8));
		// Values of separate groups are joined by " / " in the frequency key.
		assertEquals("a b / b x", ((Object[]) q.getFrequencyInfo(0, 10).get(0))[0]);
	}

	@Test
	public void timeLimits() throws Exception {
		// a b spans 0-2000 and 0-4000: the maximal duration of the whole match removes the second
		PostgresQuery q = search("0,3000,0,0", "a;cns none;", "b", "", "", "", "", "", "", "");
		// a with b 1000-2000 spans 0-2000, within 3000 ms, while a with b 3000-4000 spans 0-4000
		// and is dropped.
		assertEquals(1, q.getStatistics().nHits);
		assertEquals("0,1", hit(q, 0, 0, 1));

		q = search("3000,0,0,0", "a;cns none;", "b", "", "", "", "", "", "", "");
		// With a minimal duration of 3000 ms, only the 0-4000 span is left.
		assertEquals(1, q.getStatistics().nHits);
		assertEquals("0,3", hit(q, 0, 0, 1));

		// b 3000-4000 ends before 4500, its N 3000-5000 does not
		q = search("0,0,0,4500", "b;;cns overlap", "", "", "N", "", "", "", "", "");
		assertEquals(1, q.getStatistics().nHits);
		// b 1000-2000 and N 0-1500 both end before 4500, so this pair stays.
		assertEquals("1,5", hit(q, 0, 0, 3));
	}

	@Test
	public void getHitsOfComplexHit() throws Exception {
		// AnnexUtil is pointed at the test database for getHits, and its corpus-structure state is
		// closed before the query and again at the end.
		AnnexUtil.setCorpusDB(TestDatabase.url(), TestDatabase.user(), TestDatabase.password());
		AnnexUtil.closeCorpusStructureDBImpl();
		PostgresQuery q = search("0,0,0,0", "", "c;;cns within", "", "N;cns an=:0;", "V", "", "", "", "");
		ArrayList hits = q.getHits(0, 10, 1);
		assertEquals(1, hits.size());
		SearchHit hit = (SearchHit) hits.get(0);
		// Values of linked cells are joined with spaces and groups with " / ". The time runs from
		// N's begin at 0 to the end of c and V at 3000.
		assertEquals("c / N V", hit.annotation);
		assertEquals(0, hit.beginTime);
		assertEquals(3000, hit.endTime);
		assertEquals("xxxCOMPLEX_QUERY_INDICATORxxx", hit.tierType);
		assertEquals("W", hit.tierName);
		assertEquals("ml-1", hit.transcriptionNodeId);
		assertEquals("ml.eaf", hit.transcriptionName);
		// c is the third annotation of W, so positions count from one, and its neighbours on W are
		// the b at each side.
		assertEquals(3, hit.positionInTier);
		assertEquals(Arrays.asList("b"), hit.leftContext);
		assertEquals(Arrays.asList("b"), hit.rightContext);
		AnnexUtil.closeCorpusStructureDBImpl();
	}
}
