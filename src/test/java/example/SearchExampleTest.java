/*
 * Points SearchExample at the test database through the annex.db system properties, which are set
 * before it is constructed, ingests one EAF file and polls until its domain is initialized. It
 * then checks the domain size, a tier name and the number of search modes. Next it runs a query
 * given in the client's encoded string form and polls its statistics until completion. Finally it
 * checks the first page of hits and the top frequency row.
 */
package example;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import mpi.annex.TestDatabase;
import mpi.annex.search.SearchHit;

import org.junit.Test;

public class SearchExampleTest {

	@Test
	public void mediatorIngestsScansAndSearches() throws Exception {
		System.setProperty("annex.db.url", TestDatabase.url());
		System.setProperty("annex.db.user", TestDatabase.user());
		System.setProperty("annex.db.password", TestDatabase.password());
		SearchExample example = new SearchExample(new File("src/test/resources/search/search.eaf"));
		example.init();
		String domain = (String) example.getDomainInfo().get(0);
		while (example.getDomainInitializationProgress(domain) < 1) {
			Thread.sleep(50);
		}
		assertEquals(12, example.getDomainSize(domain));
		assertTrue(example.getTierNames("query0").contains("utt"));
		assertEquals(11, example.getSearchModes("query0").size());

		example.doQuery("0, 0, 0, 0, 1, 1, 1xxxSAFE_SPLITTERxxxcatxxxSAFE_SPLITTERxxx AnnotationxxxMODE_SPLITTERxxx"
				+ " case insensitivexxxMODE_SPLITTERxxx exact matchxxxSAFE_SPLITTERxxxxxxSAFE_SPLITTERxxxxxxSAFE_SPLITTERxxx All Tiers ", "query0");
		while (example.getSearchStatistics("query0").progress < 1) {
			Thread.sleep(50);
		}
		List hits = example.getHits(0, 50, 50, "query0");
		assertEquals(2, hits.size());
		assertEquals("search.eaf", ((SearchHit) hits.get(0)).transcriptionName);
		assertEquals("cat: 2", example.getFrequencyInfo(0, 10, "query0").get(0));
	}
}
