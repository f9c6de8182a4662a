/*
 * Runs a search window for one annotation file against a PostgreSQL database. init connects,
 * creates the search schema when the search.tiers table is missing, and runs the corpus structure
 * stub script. It then ingests the file, records it as a corpus node, and creates the SearchPane
 * with this object as its mediator. The pane calls back through the SearchMediator methods, and
 * each query id from createQuery maps to its own PostgresQuery, which receives doQuery and answers
 * the hit, statistics and frequency calls. Pane histories live in a Properties object that is
 * loaded once in init and written back whole on every putPersistent.
 */
package example;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import mpi.annex.data.AnnexParser;
import mpi.annex.data.AnnexTranscription;
import mpi.annex.search.PostgresQuery;
import mpi.annex.search.SearchHSQLDB;
import mpi.annex.search.SearchHit;
import mpi.annex.search.SearchStatistics;
import mpi.annex.swingsearch.SearchDomainPanel;
import mpi.annex.swingsearch.SearchMediator;
import mpi.annex.swingsearch.SearchPane;
import mpi.annex.swingsearch.SearchResultPanel;
import mpi.annex.util.AnnexUtil;

import org.apache.log4j.Logger;

/**
 * A client of the search panes: reads one EAF file, puts it into the PostgreSQL search schema and
 * shows the panes in a window. The database is taken from the system properties annex.db.url,
 * annex.db.user and annex.db.password; the panes' histories are kept in
 * ~/.annex-search-example.properties.
 *
 * Usage: java example.SearchExample file.eaf
 */
public class SearchExample implements SearchMediator {
	private static Logger _logger = Logger.getLogger(SearchExample.class.getName());
	/**
	 * The search modes handed to the pane, in three groups, each led by the number of entries that
	 * follow it: three targets, two case modes and three match modes. The entries keep their
	 * leading space because SearchQuery compares against these exact strings.
	 */
	private static final String[] MODES = {"3", " Annotation", " N-gram within annotation", " N-gram over annotations",
			"2", " case sensitive", " case insensitive", "3", " exact match", " substring match", " regular expression"};

	/**
	 * Connection settings that can be overridden with -D; the same three values go to the
	 * ingesting connection, to AnnexUtil and to every PostgresQuery.
	 */
	private String url = System.getProperty("annex.db.url", "jdbc:postgresql://localhost:5432/test");
	private String user = System.getProperty("annex.db.user", "postgres");
	private String password = System.getProperty("annex.db.password", "");
	private File file;
	/**
	 * Set by init from the ingester's count and reported as the size of every domain.
	 */
	private long domainSize;
	private SearchHSQLDB ingester = new SearchHSQLDB("search");
	/**
	 * Maps a query id to its PostgresQuery; entries are never removed, so ids from createQuery
	 * stay unique.
	 */
	private HashMap queries = new HashMap();
	private File persistentFile = new File(System.getProperty("user.home"), ".annex-search-example.properties");
	private Properties persistent = new Properties();
	private SearchPane searchPane;

	public SearchExample(File file) {
		this.file = file;
	}

	public void init() {
		try {
			Connection con = DriverManager.getConnection(url, user, password);
			// Creates the schema only when search.tiers does not exist yet, so a second run keeps
			// earlier data; the corpus structure stub script runs every time.
			if (!con.getMetaData().getTables(null, "search", "tiers", null).next()) {
				runScript(con, new String(getClass().getResourceAsStream("/search-schema.sql").readAllBytes(), StandardCharsets.UTF_8));
			}
			runScript(con, new String(Files.readAllBytes(new File("stubs/corpusstructure.sql").toPath()), StandardCharsets.UTF_8));
			// Ingests before the node row is written; the count it returns becomes domainSize.
			domainSize = ingester.ingestCounting(new AnnexTranscription(file.getName(), AnnexParser.EAF_TYPE, file), con);
			// Deletes the node first, so rerunning with the same file replaces its row instead of
			// adding a second row with the same id.
			PreparedStatement st = con.prepareStatement("DELETE FROM corpusstructure.nodes WHERE id = ?");
			st.setString(1, file.getName());
			st.executeUpdate();
			st = con.prepareStatement("INSERT INTO corpusstructure.nodes (id, name, format, type, url, parent) VALUES (?, ?, ?, ?, ?, NULL)");
			st.setString(1, file.getName());
			st.setString(2, file.getName());
			st.setString(3, "text/x-eaf+xml");
			st.setInt(4, 3);
			st.setString(5, file.toURI().toString());
			st.executeUpdate();
			con.close();
		} catch (SQLException e) {
			throw new RuntimeException("Cannot prepare the search database: " + e, e);
		} catch (IOException e) {
			throw new RuntimeException("Cannot read a schema: " + e, e);
		}
		// The corpus database and the domain are set and the histories loaded before the
		// SearchPane is built at the end, so any of this state the pane reads through this
		// mediator is already in place.
		AnnexUtil.setCorpusDB(url, user, password);
		ingester.setDomain(new ArrayList(Arrays.asList(new File[] {file})));
		if (persistentFile.exists()) {
			try {
				InputStream in = new FileInputStream(persistentFile);
				persistent.load(in);
				in.close();
			} catch (IOException e) {
				_logger.warn("Cannot read " + persistentFile + ": " + e);
			}
		}
		searchPane = new SearchPane(this);
	}

	private static void runScript(Connection con, String script) throws SQLException {
		Statement st = con.createStatement();
		// Removes whole lines starting with -- and splits at every semicolon, so each piece must
		// be one complete statement; pieces that are only whitespace, such as the text after the
		// last semicolon, are skipped.
		String[] statements = script.replaceAll("(?m)^--.*$", "").split(";");
		for (int i = 0; i < statements.length; i++) {
			if (statements[i].trim().length() > 0) {
				st.execute(statements[i]);
			}
		}
		st.close();
	}

	public ArrayList getDomainInfo() {
		return new ArrayList(Arrays.asList(new String[] {file.getName()}));
	}

	public JComponent getSearchComponent() {
		return searchPane;
	}

	public String createQuery() {
		// Ids are query0, query1, ..., taken from the map size before the new entry is added.
		String queryId = "query" + queries.size();
		queries.put(queryId, new PostgresQuery(url, user, password));
		return queryId;
	}

	private PostgresQuery getQuery(String queryId) {
		// Gives null for an id that createQuery never returned, and the delegating methods below
		// then fail on it.
		return (PostgresQuery) queries.get(queryId);
	}

	public ArrayList getSearchModes(String queryId) {
		return new ArrayList(Arrays.asList(MODES));
	}

	public ArrayList getTierNames(String queryId) {
		return ingester.getTierNames();
	}

	public ArrayList getTierTypes(String queryId) {
		return ingester.getTierTypes();
	}

	public ArrayList getParticipants(String queryId) {
		return ingester.getParticipants();
	}

	public void setQueryDomain(String queryId, String domain) {
	}

	public void addDomainPanel(String domain, SearchDomainPanel panel) {
	}

	public void addResultPanel(String queryId, SearchResultPanel panel) {
	}

	public void doQuery(String encodedQuery, String queryId) {
		_logger.info(queryId + ": " + encodedQuery);
		// Always searches only the one file of this example, whatever domain was chosen.
		getQuery(queryId).doQuery(new ArrayList(Arrays.asList(new String[] {file.getName()})), encodedQuery);
	}

	public void cancelQuery(String queryId) {
		getQuery(queryId).cancelQuery();
	}

	public SearchStatistics getSearchStatistics(String queryId) {
		return getQuery(queryId).getStatistics();
	}

	public List getHits(int start, int stop, int max, String queryId) {
		// Caps the window at max hits: start 100, stop 500 and max 50 ask for hits 100 to 150.
		return getQuery(queryId).getHits(start, Math.min(stop, start + max), 3);
	}

	public ArrayList getHitsFromDatabase(int start, int stop, int max, String queryId) {
		return getQuery(queryId).getHits(start, Math.min(stop, start + max), 3);
	}

	public ArrayList getFrequencyInfo(int start, int stop, String queryId) {
		// Each row is an Object[] whose first two entries are printed as value and count, e.g.
		// "dog: 12".
		ArrayList rows = getQuery(queryId).getFrequencyInfo(start, stop);
		ArrayList lines = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.get(i);
			lines.add(row[0] + ": " + row[1]);
		}
		return lines;
	}

	public void showInViewer(Object item, String queryId) {
		// Only prints the hit, because this example has no viewer.
		SearchHit hit = (SearchHit) item;
		System.out.println("Show in viewer: " + hit.transcriptionName + ", tier " + hit.tierName + ", "
				+ hit.beginTime + " - " + hit.endTime + " ms: " + hit.annotation);
	}

	public void showInCorpusStructure(Object item, String queryId) {
		System.out.println("Show in corpus structure: " + ((SearchHit) item).transcriptionName);
	}

	public Color getBackgroundColor() {
		return new Color(230, 230, 240);
	}

	public void checkForDomainErrors(String domain) {
		if (ingester.getProblemFiles().size() > 0) {
			_logger.warn("Files that could not be read: " + ingester.getProblemFiles());
		}
	}

	public float getDomainInitializationProgress(String domain) {
		return ingester.getDomainInitializationProgress();
	}

	public int getDomainSize(String domain) {
		return (int) domainSize;
	}

	public void putPersistent(String key, String value) {
		// Every change rewrites the whole file with all keys.
		persistent.setProperty(key, value);
		try {
			FileOutputStream out = new FileOutputStream(persistentFile);
			persistent.store(out, "search pane histories");
			out.close();
		} catch (IOException e) {
			_logger.warn("Cannot write " + persistentFile + ": " + e);
		}
	}

	public String getPersistent(String key) {
		return persistent.getProperty(key);
	}

	public void deletePersistent(String key) {
		// Removes the key only in memory; the file loses it at the next putPersistent.
		persistent.remove(key);
	}

	public void setMatrixUsage(boolean[][] usage, String queryId) {
	}

	public boolean[][] getMatrixUsage(String queryId) {
		return null;
	}

	public static void main(final String[] args) {
		if (args.length != 1) {
			System.out.println("SearchExample file.eaf");
			return;
		}
		// init, including its database work, runs on the event dispatch thread before the window
		// is shown; if init throws, it throws out of run and no window appears.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SearchExample example = new SearchExample(new File(args[0]));
				example.init();
				JFrame frame = new JFrame("Search " + args[0]);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(example.getSearchComponent());
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
