/*
 * Runs single-layer and grid queries through PostgresQuery over search.eaf, ingested once per
 * class into the schema b_search. It checks hit counts, statistics, match and case modes, NOT
 * patterns, tier, participant and time limits, n-grams, cancellation, hit details, viewer
 * parameters and frequency lists. ingest rebuilds the schema with SearchHSQLDBTest.createSchema,
 * stores the twelve annotations, inserts the transcription node and its parent corpus into the
 * corpus-structure stub, and configures AnnexUtil so hits can name the transcription. single and
 * grid write query strings in the formats of the two search panels. query sets the schema before
 * doQuery and polls the progress. All tests read the same ingested data and none of them change
 * it.
 */
package mpi.annex.search;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import mpi.annex.TestDatabase;
import mpi.annex.data.AnnexParser;
import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PostgresQuery over search.eaf, ingested into the schema b_search of the test database.
 */
public class SearchEngineTest {
	private static final String S = "xxxSAFE_SPLITTERxxx";
	/**
	 * The node id must match the ingested transcription and the rows in corpusstructure.nodes, or
	 * nothing lies inside the search domain.
	 */
	private static final String NODE = "B-search-node";
	/**
	 * The search domain is a raw list of node ids that doQuery accepts.
	 */
	private static final ArrayList DOMAIN = new ArrayList(Arrays.asList(new String[] {NODE}));

	@BeforeClass
	public static void ingest() throws Exception {
		Connection con = TestDatabase.connect();
		Statement st = con.createStatement();
		// With CASCADE, a b_search left by any earlier run is dropped, so the class always starts
		// from an empty schema.
		st.execute("DROP SCHEMA IF EXISTS b_search CASCADE");
		SearchHSQLDBTest.createSchema(con, "b_search");
		AnnexTranscription transcription = new AnnexTranscription(NODE, AnnexParser.EAF_TYPE, new File(SearchHSQLDBTest.DIR, "search.eaf"));
		// 12 is the number of annotations stored, which also appears later as
		// nAnnotationsSearched.
		assertEquals(12, new SearchHSQLDB("b_search").ingestCounting(transcription, con));

		// the transcription's node in the corpus-structure stand-in
		TestDatabase.runScript(con, TestDatabase.read("stubs/corpusstructure.sql"));
		// Both rows are deleted before the insert so a rerun does not duplicate them. The node row
		// names 'B-corpus' as its parent, which is where hit names such as "B corpus/search.eaf"
		// come from.
		st.execute("DELETE FROM corpusstructure.nodes WHERE id IN ('" + NODE + "', 'B-corpus')");
		st.execute("INSERT INTO corpusstructure.nodes VALUES ('B-corpus', 'B corpus', NULL, 0, NULL, NULL), ('" + NODE + "', 'search.eaf', 'text/x-eaf+xml', 0, NULL, 'B-corpus')");
		con.close();
		// AnnexUtil is configured after the connection is closed, and getHits uses this setting to
		// resolve transcription names.
		AnnexUtil.setCorpusDB(TestDatabase.url(), TestDatabase.user(), TestDatabase.password());
	}

	private static String mode(String target, String caseMode, String match) {
		// For example, mode("Annotation", "insensitive", "exact match") gives "
		// AnnotationxxxMODE_SPLITTERxxx case insensitivexxxMODE_SPLITTERxxx exact match".
		return " " + target + "xxxMODE_SPLITTERxxx case " + caseMode + "xxxMODE_SPLITTERxxx " + match;
	}

	/** as SingleLayerSearchPanel writes it */
	private static String single(String pattern, String mode, String tiers) {
		// No time limits and a one-cell header, followed by the single cell's pattern, mode, two
		// empty constraints and the tier domain.
		return "0, 0, 0, 0, 1, 1, 1" + S + pattern + S + mode + S + "cns none" + S + "cns none" + S + tiers;
	}

	/** as MultipleLayerSearchPanel writes it with only the first cell filled */
	private static String grid(String times, String pattern, String mode) {
		// All three layers have three cells and " All Tiers ", but only cell 0, where layer + i ==
		// 0, gets the pattern.
		String query = times + ",3, 3, 1, 1, 1";
		for (int layer = 0; layer < 3; layer++) {
			for (int i = 0; i < 3; i++) {
				query += S + (layer + i == 0 ? pattern : "") + S + mode + S + "cns none" + S + "cns none";
			}
			query += S + " All Tiers ";
		}
		return query;
	}

	private static PostgresQuery query(ArrayList nodeIds, String encodedQuery) throws InterruptedException {
		return query(TestDatabase.url(), nodeIds, encodedQuery);
	}

	/**
	 * The overload takes a URL so a test can pass connection options for the server session.
	 */
	private static PostgresQuery query(String url, ArrayList nodeIds, String encodedQuery) throws InterruptedException {
		PostgresQuery query = new PostgresQuery(url, TestDatabase.user(), TestDatabase.password());
		// Points the query at b_search, where ingest stored the data.
		query.schemaName = "b_search";
		query.doQuery(nodeIds, encodedQuery);
		// Polls for at most 200 × 25 ms = 5 s, and the assertion then fails a query that has not
		// finished instead of waiting forever.
		for (int i = 0; i < 200 && query.getStatistics().progress < 1; i++) Thread.sleep(25);
		assertEquals(1f, query.getStatistics().progress, 0f);
		return query;
	}

	private static int nHits(String encodedQuery) throws InterruptedException {
		return query(DOMAIN, encodedQuery).getStatistics().nHits;
	}

	/**
	 * The case words that mode() places after "case ".
	 */
	private static String ci = "insensitive", cs = "sensitive";

	@Test
	public void substringSearchAsTheSimplePanelWritesIt() throws Exception {
		// The constraint fields are left empty here instead of "cns none", and the query is still
		// accepted.
		PostgresQuery query = query(DOMAIN, "0, 0, 0, 0, 1, 1, 1" + S + "cat" + S + mode("Annotation", ci, "substring match") + S + "" + S + "" + S + " All Tiers ");
		SearchStatistics statistics = query.getStatistics();
		assertEquals(5, statistics.nHits);
		// Five hits in four annotations means one annotation holds two matches, and all 12
		// annotations were searched.
		assertEquals(4, statistics.nAnnotationsWithHit);
		assertEquals(12, statistics.nAnnotationsSearched);
	}

	@Test
	public void matchModesCaseAndNot() throws Exception {
		assertEquals(2, nHits(single("The", mode("Annotation", cs, "substring match"), " All Tiers ")));
		assertEquals(3, nHits(single("the", mode("Annotation", ci, "exact match"), " All Tiers ")));
		// Three exact matches ignoring case against two with case, so one annotation differs from
		// "the" only in case.
		assertEquals(2, nHits(single("the", mode("Annotation", cs, "exact match"), " All Tiers ")));
		// _ and % are no wildcards in an exact match
		assertEquals(0, nHits(single("c_t", mode("Annotation", ci, "exact match"), " All Tiers ")));
		assertEquals(0, nHits(single("%", mode("Annotation", ci, "exact match"), " All Tiers ")));
		// \b becomes \y for PostgreSQL; catalog counts as a second hit
		assertEquals(5, nHits(single("\\bcat\\w*", mode("Annotation", cs, "regular expression"), " All Tiers ")));
		assertEquals(5, nHits(single("^the", mode("Annotation", ci, "regular expression"), " All Tiers ")));
		assertEquals(0, nHits(single("it's", mode("Annotation", ci, "substring match"), " All Tiers ")));
		assertEquals(4, nHits(single("NOT(the)", mode("Annotation", ci, "exact match"), " Tier Name: words")));
		// 10 is the 12 annotations minus the two that contain "dog" in any case.
		assertEquals(10, nHits(single("NOT(dog)", mode("Annotation", ci, "substring match"), " All Tiers ")));
		// a backslash is plain text, also on a server that reads backslash escapes in string literals
		String url = TestDatabase.url() + "?options=-c%20standard_conforming_strings=off";
		// "NOT(a\\)" in Java is NOT(a\). No annotation equals a\, so all 12 count, even with
		// standard_conforming_strings off.
		assertEquals(12, query(url, DOMAIN, single("NOT(a\\)", mode("Annotation", cs, "exact match"), " All Tiers ")).getStatistics().nHits);
	}

	@Test
	public void tierAndTimeConstraints() throws Exception {
		assertEquals(3, nHits(single("cat", mode("Annotation", ci, "substring match"), " Tier Name: utt")));
		assertEquals(2, nHits(single("cat", mode("Annotation", cs, "exact match"), " Tier Type: word")));
		assertEquals(2, nHits(single("cat", mode("Annotation", ci, "substring match"), " Participant: Bob")));
		// durations: The Dog 500 ms, dog 100 ms
		assertEquals(1, nHits(grid("400,0,0,0", "dog", mode("Annotation", ci, "substring match"))));
		// Only dog, at 100 ms, stays under a maximal duration of 200.
		assertEquals(1, nHits(grid("0,200,0,0", "dog", mode("Annotation", ci, "substring match"))));
		assertEquals(2, nHits(grid("0,0,2500,0", "cat", mode("Annotation", ci, "substring match"))));
		assertEquals(3, nHits(grid("0,0,0,2000", "cat", mode("Annotation", ci, "substring match"))));
	}

	@Test
	public void outsideDomainEmptyPatternAndCancel() throws Exception {
		// A node id that is not ingested leaves nothing to search, so even the annotation count
		// stays 0.
		PostgresQuery query = query(new ArrayList(Arrays.asList(new String[] {"B-other-node"})), single("cat", mode("Annotation", ci, "substring match"), " All Tiers "));
		assertEquals(0, query.getStatistics().nHits);
		assertEquals(0, query.getStatistics().nAnnotationsSearched);

		// An empty pattern matches nothing, and getHits returns an empty list.
		query = query(DOMAIN, single("", mode("Annotation", ci, "substring match"), " All Tiers "));
		assertEquals(0, query.getStatistics().nHits);
		assertTrue(query.getHits(0, 10, 1).isEmpty());

		query.doQuery(DOMAIN, single("cat", mode("Annotation", ci, "substring match"), " All Tiers "));
		query.cancelQuery();
		assertEquals(1f, query.getStatistics().progress, 0f);
		int nHits = query.getStatistics().nHits;
		Thread.sleep(100);
		// The hit count is read again after 100 ms and has not changed, so no work continues after
		// cancelQuery.
		assertEquals(nHits, query.getStatistics().nHits);
	}

	@Test
	public void nGrams() throws Exception {
		// "#" stands for any one word, so "cat # on" matches "cat sat on". In "the cat sat on the
		// mat" it starts at offset 4, after "the ", and is 10 characters long.
		PostgresQuery query = query(DOMAIN, single("cat # on", mode("N-gram within annotation", ci, "exact match"), " All Tiers "));
		assertEquals(1, query.getStatistics().nHits);
		SearchHit hit = (SearchHit) query.getHits(0, 10, 0).get(0);
		assertEquals("4 10", hit.hitPositionInAnnotation + " " + hit.hitLength);
		assertEquals("cat sat on", ((Object[]) query.getFrequencyInfo(0, 10).get(0))[0]);

		query = query(DOMAIN, single("a #", mode("N-gram within annotation", cs, "exact match"), " All Tiers "));
		assertEquals(2, query.getStatistics().nHits);
		assertEquals(1, query.getStatistics().nAnnotationsWithHit);
		ArrayList hits = query.getHits(0, 10, 0);
		hit = (SearchHit) hits.get(1);
		// The hit number counts from one, so the second match in the annotation is 2.
		assertEquals("2 10 9", hit.hitNumberInAnnotation + " " + hit.hitPositionInAnnotation + " " + hit.hitLength);

		assertEquals(1, nHits(single("NOT(the) cat", mode("N-gram within annotation", ci, "exact match"), " All Tiers ")));
		// Regular-expression anchors apply to single tokens, so ^c.t$ matches the whole word cat.
		assertEquals(1, nHits(single("^c.t$ # ^o", mode("N-gram within annotation", cs, "regular expression"), " All Tiers ")));

		// Over annotations, each token is a whole annotation in tier order, and the hit joins
		// their values.
		query = query(DOMAIN, single("the cat #", mode("N-gram over annotations", ci, "exact match"), " All Tiers "));
		assertEquals(2, query.getStatistics().nHits);
		hit = (SearchHit) query.getHits(0, 1, 1).get(0);
		assertEquals("the cat sat", hit.annotation);
		// The hit spans from the first annotation's begin to the third annotation's end, 0-900.
		// Nothing comes before it on the tier, and "the" follows it.
		assertEquals("1 0 900 [] [the]", hit.positionInTier + " " + hit.beginTime + " " + hit.endTime + " " + hit.leftContext + " " + hit.rightContext);

		query = query(DOMAIN, single("# cat", mode("N-gram over annotations", cs, "substring match"), " Tier Type: word"));
		assertEquals(2, query.getStatistics().nHits);
		hit = (SearchHit) query.getHits(1, 2, 1).get(0);
		// The substring "cat" may be part of a longer annotation: the hit covers the whole value
		// "the cat" from offset 0 with length 7.
		assertEquals("the cat 4 900 1500 [sat] [ran] 0 7", hit.annotation + " " + hit.positionInTier + " " + hit.beginTime + " " + hit.endTime + " "
				+ hit.leftContext + " " + hit.rightContext + " " + hit.hitPositionInAnnotation + " " + hit.hitLength);
	}

	@Test
	public void hitsViewerParametersAndFrequencies() throws Exception {
		PostgresQuery query = query(DOMAIN, single("cat\\w*", mode("Annotation", cs, "regular expression"), " Tier Name: utt"));
		ArrayList hits = query.getHits(0, 10, 1);
		assertEquals(3, hits.size());
		SearchHit hit = (SearchHit) hits.get(0);
		// The transcription name joins the parent corpus name and the node name from the rows
		// inserted in ingest.
		assertEquals(NODE + " B corpus/search.eaf utt utterance Anna", hit.transcriptionNodeId + " " + hit.transcriptionName + " " + hit.tierName + " " + hit.tierType + " " + hit.participant);
		// "cat" is found at offset 4 with length 3. The left context is empty because this is the
		// first annotation of utt, and the right context is the next one.
		assertEquals("the cat sat on the mat 0 2000 true 1 1 4 3 [] [The Dog]", hit.annotation + " " + hit.beginTime + " " + hit.endTime + " " + hit.aligned + " "
				+ hit.positionInTier + " " + hit.hitNumberInAnnotation + " " + hit.hitPositionInAnnotation + " " + hit.hitLength + " " + hit.leftContext + " " + hit.rightContext);
		hit = (SearchHit) hits.get(2);
		// This is the second match in its annotation, 7 characters long because \w* takes the
		// letters after cat.
		assertEquals("3 2 12 7 [The Dog] [dog]", hit.positionInTier + " " + hit.hitNumberInAnnotation + " " + hit.hitPositionInAnnotation + " " + hit.hitLength + " " + hit.leftContext + " " + hit.rightContext);
		// The first argument is a start index, so starting at 2 leaves only the last of the three
		// hits.
		assertEquals(1, query.getHits(2, 10, 0).size());

		Connection con = TestDatabase.connect();
		PreparedStatement ps = con.prepareStatement("SELECT ann_id FROM b_search.annotations WHERE annotation = ?");
		ps.setString(1, "The Dog");
		ResultSet rs = ps.executeQuery();
		rs.next();
		// Gives the node id, tier name and the begin and end as Long for the annotation that has
		// the value "The Dog".
		assertEquals(Arrays.asList(new Object[] {NODE, "utt", new Long(2000), new Long(2500)}), query.getViewerParametersFor(rs.getInt(1), 0));
		con.close();

		query = query(DOMAIN, single("the", mode("Annotation", ci, "exact match"), " All Tiers "));
		ArrayList frequencies = query.getFrequencyInfo(0, 10);
		assertEquals(2, frequencies.size());
		assertEquals("the 2", ((Object[]) frequencies.get(0))[0] + " " + ((Object[]) frequencies.get(0))[1]);
		// Frequencies group exact values, keeping case, with the largest count first: "the" twice,
		// then "The" once.
		assertEquals("The 1", ((Object[]) frequencies.get(1))[0] + " " + ((Object[]) frequencies.get(1))[1]);
		// Starting at index 1 skips the first entry, and one is left.
		assertEquals(1, query.getFrequencyInfo(1, 10).size());
	}
}
