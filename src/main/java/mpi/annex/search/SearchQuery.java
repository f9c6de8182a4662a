/*
 * Parses an encoded query grid into SearchLayers and holds the state that database-specific
 * subclasses share: time limits, statistics, the cancel flag and the current hit of each cell. For
 * single patterns it finds hits inside an annotation and builds and matches n-grams. For
 * multiple-layer queries a subclass calls setTierDomainForLayers per node and clearHitData per
 * file, then sets the first non-empty cell's globalHit entries and calls
 * investigateComplexPattern. That method fills the remaining cells by backtracking over cached
 * candidates and records each complete hit. Subclasses supply the SQL pattern condition and may
 * override getValue and convertRegexpPatternsIfNeeded.
 */
package mpi.annex.search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The state of a query and the work on patterns, n-grams and hits that does not depend on the
 * database.
 */
public abstract class SearchQuery {
	private static Logger _logger = Logger.getLogger(SearchQuery.class.getName());

	protected String schemaName;

	protected SearchStatistics statistics = new SearchStatistics();

	/**
	 * Clearing keepExecuting stops a running search, and the backtracking below checks it at every
	 * step. Both flags are volatile, so a change made by another thread is seen by the running
	 * search.
	 */
	protected volatile boolean keepExecuting;
	protected volatile boolean isExecuting;

	protected String currentNodeId;

	protected boolean isSimpleQuery;
	protected SearchLayer[] searchLayers;
	protected int nLayers;
	protected int nPatternsPerLayer;
	protected int firstNonEmptyLayerIndex = -1;
	protected int firstNonEmptyPatternIndex = -1;

	protected boolean patternNeedsFullStatistics;

	protected int nGramSizeLeftFromHit;
	protected int nGramSizeRightFromHit;

	// time limits in ms, 0 = unset
	protected long minimalDuration;
	protected long maximalDuration;
	protected long beginAfter;
	protected long endBefore;

	// the current hit of each pattern of a multiple-layer query, [layer][pattern]
	protected int[][] globalHitAnnId;
	protected int[][] globalHitTierId;
	protected long[][] globalHitBeginTime;
	protected long[][] globalHitEndTime;
	protected int[][] globalHitPosition;

	// hit value -> Integer count
	private HashMap frequencies = new HashMap();

	public SearchStatistics getStatistics() {
		return statistics;
	}

	/**
	 * Reads an encoded query into the layers, the time limits and the indices of the first
	 * non-empty layer and pattern.
	 */
	protected void createLayers(String encodedQuery) {
		// The -1 limit keeps trailing empty fields, so empty cells and constraints at the end
		// still take their slots. fields[0] holds the minimal duration, maximal duration,
		// begin-after and end-before limits, the number of layers and the patterns per layer, then
		// one tier constraint count per layer. Each cell then takes four fields (pattern, modes,
		// right constraint, down constraint), and each layer's tier constraints follow its cells.
		// E.g. one layer of two cells uses fields 1 to 8, and its tier constraints start at field
		// 9.
		String[] fields = encodedQuery.split("xxxSAFE_SPLITTERxxx", -1);
		String[] format = fields[0].split(",");

		minimalDuration = Long.parseLong(format[0].trim());
		maximalDuration = Long.parseLong(format[1].trim());
		beginAfter = Long.parseLong(format[2].trim());
		endBefore = Long.parseLong(format[3].trim());
		nLayers = Integer.parseInt(format[4].trim());
		nPatternsPerLayer = Integer.parseInt(format[5].trim());

		searchLayers = new SearchLayer[nLayers];
		globalHitAnnId = new int[nLayers][nPatternsPerLayer];
		globalHitTierId = new int[nLayers][nPatternsPerLayer];
		globalHitBeginTime = new long[nLayers][nPatternsPerLayer];
		globalHitEndTime = new long[nLayers][nPatternsPerLayer];
		globalHitPosition = new int[nLayers][nPatternsPerLayer];
		firstNonEmptyLayerIndex = -1;
		firstNonEmptyPatternIndex = -1;
		int nNonEmptyPatterns = 0;

		int field = 1;
		for (int layer = 0; layer < nLayers; layer++) {
			searchLayers[layer] = new SearchLayer(nPatternsPerLayer);
			for (int i = 0; i < nPatternsPerLayer; i++) {
				String pattern = fields[field];
				String[] mode = fields[field + 1].split("xxxMODE_SPLITTERxxx", -1);
				String constraintRight = fields[field + 2].length() == 0 ? "cns none" : fields[field + 2];
				String constraintDown = fields[field + 3].length() == 0 ? "cns none" : fields[field + 3];
				field += 4;

				boolean notMode = false;
				Pattern regExpPattern = null;
				// A whitespace-only cell becomes "", the value that SearchLayer and isNonEmptyCell
				// treat as empty. The first non-empty cell found row by row is recorded as the
				// first non-empty layer and pattern.
				if (pattern.trim().length() == 0) {
					pattern = "";
				} else {
					nNonEmptyPatterns++;
					if (firstNonEmptyLayerIndex < 0) {
						firstNonEmptyLayerIndex = layer;
						firstNonEmptyPatternIndex = i;
					}
					String trimmed = pattern.trim();
					// NOT( ) is recognised only with the Annotation target and is stripped:
					// "NOT(abc)" leaves abc with notMode set. An invalid regular expression throws
					// PatternSyntaxException out of this method.
					if (mode[0].equals(" Annotation") && trimmed.startsWith("NOT(") && trimmed.endsWith(")")) {
						notMode = true;
						pattern = trimmed.substring(4, trimmed.length() - 1);
					}
					if (mode[2].equals(" regular expression")) {
						if (mode[1].equals(" case insensitive")) {
							regExpPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
						} else {
							regExpPattern = Pattern.compile(pattern);
						}
					}
				}
				searchLayers[layer].setPattern(i, pattern, notMode, mode, regExpPattern, constraintRight, constraintDown);
			}
			int nTierConstraints = Integer.parseInt(format[6 + layer].trim());
			for (int i = 0; i < nTierConstraints; i++) {
				searchLayers[layer].getTierConstraints().add(fields[field++]);
			}
		}
		// Exactly one non-empty cell makes a simple query; zero or several cells do not.
		isSimpleQuery = nNonEmptyPatterns == 1;
		_logger.debug("layers: " + nLayers + "*" + nPatternsPerLayer + ", first non-empty: " + firstNonEmptyLayerIndex + "/" + firstNonEmptyPatternIndex);
	}

	protected boolean isDurationInRange(long duration) {
		// A limit of 0 or less is off: with a minimum of 100 and a maximum of 0, a duration of 50
		// fails and 5000 passes.
		return (minimalDuration <= 0 || duration >= minimalDuration) && (maximalDuration <= 0 || duration <= maximalDuration);
	}

	/**
	 * @return the begin-after and end-before limits as " AND ..." conditions, or ""
	 */
	protected String createGlobalTimeConstraintPart() {
		String part = "";
		// Only long values are inserted, so the text holds just digits; it is meant to follow an
		// existing WHERE condition.
		if (beginAfter > 0) part += " AND begin_time >= " + beginAfter;
		if (endBefore > 0) part += " AND end_time <= " + endBefore;
		return part;
	}

	protected long getValue(ResultSet rs, int column) throws SQLException {
		return rs.getLong(column);
	}

	/**
	 * @return how often the pattern occurs in the annotation; 1 for exact match and NOT mode
	 */
	protected int countHitsInAnnotation(String annotation, String[] queryModes, String pattern, Pattern regExpPattern, boolean patternNOTMode) {
		int n = 0;
		while (findHit(annotation, n + 1, queryModes, pattern, regExpPattern, patternNOTMode) != null) n++;
		return n;
	}

	/**
	 * @return the start of the hitNumber-th hit in the annotation (counted from 1), 0 if there is none
	 */
	protected int getHitPosition(String annotation, int hitNumber, String[] queryModes, String pattern, Pattern regExpPattern, boolean patternNOTMode) {
		int[] hit = findHit(annotation, hitNumber, queryModes, pattern, regExpPattern, patternNOTMode);
		return hit == null ? 0 : hit[0];
	}

	/**
	 * @return the length of the hitNumber-th hit in the annotation (counted from 1), 0 if there is none
	 */
	protected int getHitLength(String annotation, int hitNumber, String[] queryModes, String pattern, Pattern regExpPattern, boolean patternNOTMode) {
		int[] hit = findHit(annotation, hitNumber, queryModes, pattern, regExpPattern, patternNOTMode);
		return hit == null ? 0 : hit[1] - hit[0];
	}

	// start and end of the hitNumber-th hit, or null
	private int[] findHit(String annotation, int hitNumber, String[] queryModes, String pattern, Pattern regExpPattern, boolean patternNOTMode) {
		// Within-annotation n-grams slide a window of n words, and the hitNumber-th matching
		// window spans from its first word's start to its last word's end. E.g. "a b c" with "b #"
		// gives the windows a|b and b|c; the second matches, giving {2, 5}.
		if (queryModes[0].equals(" N-gram within annotation")) {
			ArrayList words = findWords(annotation);
			int n = getNGramLength(pattern);
			for (int i = 0; i + n <= words.size(); i++) {
				if (isNGramMatch(joinWords(annotation, words, i, n), pattern, queryModes) && --hitNumber == 0) {
					return new int[] {((int[]) words.get(i))[0], ((int[]) words.get(i + n - 1))[1]};
				}
			}
			return null;
		}
		// Exact match, NOT mode and n-grams over annotations count the whole annotation as its
		// single hit.
		if (patternNOTMode || !queryModes[0].equals(" Annotation") || queryModes[2].equals(" exact match")) {
			return hitNumber == 1 ? new int[] {0, annotation.length()} : null;
		}
		if (queryModes[2].equals(" regular expression")) {
			Matcher matcher = regExpPattern.matcher(annotation);
			while (matcher.find()) {
				if (--hitNumber == 0) return new int[] {matcher.start(), matcher.end()};
			}
			return null;
		}
		String text = annotation;
		String p = pattern;
		if (queryModes[1].equals(" case insensitive")) {
			text = text.toLowerCase();
			p = p.toLowerCase();
		}
		// Starting at minus the pattern length makes the first search begin at 0, and each later
		// search begins at the previous hit's end, so hits never overlap: "aa" in "aaaa" gives
		// hits at 0 and 2.
		int position = -p.length();
		for (int i = 0; i < hitNumber; i++) {
			position = text.indexOf(p, position + p.length());
			if (position < 0) return null;
		}
		return new int[] {position, position + p.length()};
	}

	// start and end of each word (run of non-space characters)
	private ArrayList findWords(String annotation) {
		ArrayList words = new ArrayList();
		Matcher matcher = Pattern.compile("\\S+").matcher(annotation);
		while (matcher.find()) {
			words.add(new int[] {matcher.start(), matcher.end()});
		}
		return words;
	}

	// the n words from the index-th on, joined by xxxSAFE_SPLITTERxxx
	private String joinWords(String annotation, ArrayList words, int index, int n) {
		String nGram = "";
		for (int j = index; j < index + n; j++) {
			int[] word = (int[]) words.get(j);
			// Words are joined with the same separator that isNGramMatch splits on, so each word
			// stays one element.
			nGram += (j > index ? "xxxSAFE_SPLITTERxxx" : "") + annotation.substring(word[0], word[1]);
		}
		return nGram;
	}

	protected int getNGramLength(String pattern) {
		// Counts the space-separated parts: "  a  b " gives 2.
		return pattern.trim().split(" +").length;
	}

	/**
	 * @return the longest part of an n-gram pattern that is neither # nor NOT(...), "" if there is none
	 */
	protected String getLongestNonWildcardPart(String pattern) {
		String part = pattern.trim().split(" +")[getLongestNonWildcardPartPosition(pattern)];
		return isWildcard(part) ? "" : part;
	}

	/**
	 * @return the index of the longest part of an n-gram pattern that is neither # nor NOT(...), 0 if there is none
	 */
	protected int getLongestNonWildcardPartPosition(String pattern) {
		// Ties keep the first longest part because the comparison is strict. E.g. "# NOT(x) abc
		// de" gives 2, while "# NOT(x)" gives 0, for which getLongestNonWildcardPart returns "".
		String[] parts = pattern.trim().split(" +");
		int position = 0;
		int length = -1;
		for (int i = 0; i < parts.length; i++) {
			if (!isWildcard(parts[i]) && parts[i].length() > length) {
				position = i;
				length = parts[i].length();
			}
		}
		return position;
	}

	private boolean isWildcard(String part) {
		return part.equals("#") || (part.startsWith("NOT(") && part.endsWith(")"));
	}

	/**
	 * @return the candidate n-grams around the annotation, elements joined by xxxSAFE_SPLITTERxxx:
	 * within an annotation every run of n words; over annotations the n annotations of its tier
	 * in which it stands at the position of the longest non-wildcard part
	 */
	protected String[] constructNGrams(int annId, Statement statement, String schemaName, String pattern, String[] queryModes) throws SQLException {
		int n = getNGramLength(pattern);
		ArrayList nGrams = new ArrayList();
		// Within an annotation, every run of n words of that one annotation is a candidate; fewer
		// than n words give none.
		if (queryModes[0].equals(" N-gram within annotation")) {
			PreparedStatement ps = statement.getConnection().prepareStatement(
					"SELECT annotation FROM " + schemaName + ".annotations WHERE ann_id = ?");
			ps.setInt(1, annId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				String annotation = rs.getString(1);
				ArrayList words = findWords(annotation);
				for (int i = 0; i + n <= words.size(); i++) {
					nGrams.add(joinWords(annotation, words, i, n));
				}
			}
			ps.close();
		} else {
			PreparedStatement ps = statement.getConnection().prepareStatement(
					"SELECT b.annotation FROM " + schemaName + ".annotations a, " + schemaName + ".annotations b " +
					"WHERE a.ann_id = ? AND b.ann_tier_id = a.ann_tier_id " +
					"AND b.ann_position >= a.ann_position - ? AND b.ann_position < a.ann_position - ? + ? ORDER BY b.ann_position");
			// left is where the longest non-wildcard part sits in the pattern, so the given
			// annotation takes that slot: n 3, left 1 and position 10 read positions 9, 10 and 11
			// of the same tier.
			int left = getLongestNonWildcardPartPosition(pattern);
			ps.setInt(1, annId);
			ps.setInt(2, left);
			ps.setInt(3, left);
			ps.setInt(4, n);
			ResultSet rs = ps.executeQuery();
			String nGram = "";
			int size = 0;
			while (rs.next()) {
				nGram += (size++ > 0 ? "xxxSAFE_SPLITTERxxx" : "") + rs.getString(1);
			}
			// Near the start or end of a tier fewer than n rows come back, and no n-gram is made.
			if (size == n) nGrams.add(nGram);
			ps.close();
		}
		return (String[]) nGrams.toArray(new String[0]);
	}

	/**
	 * @return true when each element of the n-gram matches its part of the pattern
	 */
	protected boolean isNGramMatch(String nGram, String pattern, String[] queryModes) {
		// The -1 limit keeps empty elements, so the element count still equals the pattern's part
		// count. "#" matches any element, and NOT(x) matches any element that x does not match:
		// "the NOT(dog) #" accepts the|cat|sat but not the|dog|sat.
		String[] elements = nGram.split("xxxSAFE_SPLITTERxxx", -1);
		String[] parts = pattern.trim().split(" +");
		if (elements.length != parts.length) return false;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("#")) continue;
			if (parts[i].startsWith("NOT(") && parts[i].endsWith(")")) {
				if (isElementMatch(elements[i], parts[i].substring(4, parts[i].length() - 1), queryModes)) return false;
			} else if (!isElementMatch(elements[i], parts[i], queryModes)) {
				return false;
			}
		}
		return true;
	}

	private boolean isElementMatch(String element, String part, String[] queryModes) {
		boolean caseSensitive = queryModes[1].equals(" case sensitive");
		// Regular expressions match anywhere in the element, through find, and are compiled on
		// every call. Substring match also matches anywhere, while exact match needs the whole
		// element.
		if (queryModes[2].equals(" regular expression")) {
			return Pattern.compile(part, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(element).find();
		}
		if (!caseSensitive) {
			element = element.toLowerCase();
			part = part.toLowerCase();
		}
		if (queryModes[2].equals(" substring match")) return element.indexOf(part) >= 0;
		return element.equals(part);
	}

	protected synchronized void clearFrequencyStatistics() {
		frequencies.clear();
	}

	/**
	 * Counts one more hit with the value.
	 */
	protected synchronized void updateFrequencyStatistics(String value, int annId, int fileIndex, int layer, int pattern) {
		Integer count = (Integer) frequencies.get(value);
		// Keyed by the hit value; the first hit with a value stores 1.
		frequencies.put(value, new Integer(count == null ? 1 : count.intValue() + 1));
	}

	/**
	 * @return the values of the hits from index start up to stop (exclusive), most frequent first,
	 * each as an Object[] {String value, Integer count}
	 */
	public synchronized ArrayList getFrequencyInfo(int start, int stop) {
		ArrayList entries = new ArrayList();
		Iterator it = frequencies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			entries.add(new Object[] {entry.getKey(), entry.getValue()});
		}
		// Sorted by count, highest first, then by value in ascending order, so equal counts come
		// in alphabetical order.
		Collections.sort(entries, new Comparator() {
			public int compare(Object o1, Object o2) {
				int c = ((Integer) ((Object[]) o2)[1]).compareTo((Integer) ((Object[]) o1)[1]);
				return c != 0 ? c : ((String) ((Object[]) o1)[0]).compareTo((String) ((Object[]) o2)[0]);
			}
		});
		// Both bounds are clipped to the list size: with 3 values, start 1 and stop 10 give values
		// 1 and 2. start must not exceed stop.
		return new ArrayList(entries.subList(Math.min(start, entries.size()), Math.min(stop, entries.size())));
	}

	/**
	 * Returns the SQL condition on one cell's pattern, which is placed after "WHERE ann_tier_id =
	 * ? AND" in each cell query.
	 */
	protected abstract String createQueryPatternPart(String pattern, String[] queryModes, Pattern regexpPattern, boolean patternNOTMode);

	protected String convertRegexpPatternsIfNeeded(String queryString) {
		// Applied to each whole cell query before it is prepared; here the query is returned
		// unchanged.
		return queryString;
	}

	// multiple-layer search

	// the connection the cell queries are prepared on, one per query
	private Connection complexConnection;
	// per cell: its annotations on a tier that match its pattern
	private PreparedStatement[][] cellQueries;
	// per layer: the tier ids of the current node that match the layer's tier constraints
	private ArrayList[] layerTierDomains;
	// "layer pattern tier" -> ArrayList of Candidates, and ann id -> Candidate, for the current node
	private HashMap candidates = new HashMap();
	private HashMap candidatesById = new HashMap();
	// the non-empty cells as layer * nPatternsPerLayer + pattern, each after one of its neighbours
	private ArrayList searchOrder;
	private String[][] hitValues;
	private int complexFileIndex;

	/**
	 * One annotation that a cell's query returned, together with the tier it was asked for.
	 */
	private static class Candidate {
		int annId;
		int tierId;
		long beginTime;
		long endTime;
		int position;
		String value;
	}

	/**
	 * Finds, per layer, the tiers of the current node that match the layer's tier constraints.
	 * On a new query it also prepares the cell queries and the order in which cells are filled.
	 */
	protected void setTierDomainForLayers(boolean newNode, Statement statement) throws SQLException {
		Connection con = statement.getConnection();
		// Cell queries are prepared on one connection, so they are prepared again whenever the
		// statement's connection is a different object.
		if (con != complexConnection) {
			complexConnection = con;
			prepareComplexQuery(con);
		}
		if (newNode) {
			// Candidates are cached by layer, pattern and tier, not by node, so they must be
			// dropped when the node changes.
			candidates.clear();
			candidatesById.clear();
		}

		layerTierDomains = new ArrayList[nLayers];
		for (int layer = 0; layer < nLayers; layer++) {
			layerTierDomains[layer] = new ArrayList();
			ArrayList tierConstraints = searchLayers[layer].getTierConstraints();
			ArrayList values = new ArrayList();
			String query = "SELECT tier_id FROM " + schemaName + ".tiers WHERE node_id = ?";
			String constraintPart = "";
			// " All Tiers " turns off all tier filtering. Otherwise each recognised constraint
			// adds an equality joined by OR, and unrecognised ones are ignored, so a layer with no
			// recognised constraint gets all tiers of the node.
			if (!tierConstraints.contains(" All Tiers ")) {
				for (int i = 0; i < tierConstraints.size(); i++) {
					String constraint = (String) tierConstraints.get(i);
					String column = null;
					if (constraint.startsWith(" Tier Name: ")) column = "tier_name";
					else if (constraint.startsWith(" Tier Type: ")) column = "tier_type";
					else if (constraint.startsWith(" Participant: ")) column = "participant";
					if (column != null) {
						constraintPart += (constraintPart.length() > 0 ? " OR " : "") + column + " = ?";
						// Skips the colon and the space after it: " Tier Name: gloss" gives gloss.
						values.add(constraint.substring(constraint.indexOf(':') + 2));
					}
				}
			}
			if (constraintPart.length() > 0) query += " AND (" + constraintPart + ")";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, currentNodeId);
			// Parameter 1 is the node id, so the constraint values start at parameter 2.
			for (int i = 0; i < values.size(); i++) ps.setString(i + 2, (String) values.get(i));
			ResultSet rs = ps.executeQuery();
			while (rs.next()) layerTierDomains[layer].add(new Integer(rs.getInt(1)));
			rs.close();
			ps.close();
		}
	}

	private void prepareComplexQuery(Connection con) throws SQLException {
		cellQueries = new PreparedStatement[nLayers][nPatternsPerLayer];
		hitValues = new String[nLayers][nPatternsPerLayer];
		for (int layer = 0; layer < nLayers; layer++) {
			for (int pattern = 0; pattern < nPatternsPerLayer; pattern++) {
				if (!isNonEmptyCell(layer, pattern)) continue;
				SearchLayer l = searchLayers[layer];
				// Each cell query leaves the tier open as parameter 1 and returns the cell's
				// matching annotations in tier order.
				String query = "SELECT ann_id, begin_time, end_time, ann_position, annotation FROM " + schemaName + ".annotations " +
						"WHERE ann_tier_id = ? AND " +
						createQueryPatternPart(l.getPattern(pattern), l.getMode(pattern), l.getRegExpPattern(pattern), l.getPatternNOTMode(pattern)) +
						createGlobalTimeConstraintPart() + " ORDER BY ann_position";
				cellQueries[layer][pattern] = con.prepareStatement(convertRegexpPatternsIfNeeded(query));
			}
		}

		// breadth first from the first non-empty cell, so each cell has a filled neighbour when its turn comes;
		// a group of cells not connected to it follows from its own first cell, which takes any match of its layer
		searchOrder = new ArrayList();
		// Scanning row by row makes the first non-empty cell searchOrder[0], the same cell that
		// createLayers records as first non-empty.
		for (int start = 0; start < nLayers * nPatternsPerLayer; start++) {
			if (!isNonEmptyCell(start / nPatternsPerLayer, start % nPatternsPerLayer) || searchOrder.contains(new Integer(start))) continue;
			searchOrder.add(new Integer(start));
			// The bound is read again on each pass, so cells appended inside the loop are visited
			// too, which makes this a breadth-first walk. E.g. with two patterns per layer and
			// cells 0, 2 and 3 non-empty, start 0 adds 2 below it and 2 adds 3 to its right,
			// giving [0, 2, 3].
			for (int i = searchOrder.size() - 1; i < searchOrder.size(); i++) {
				int cell = ((Integer) searchOrder.get(i)).intValue();
				int layer = cell / nPatternsPerLayer;
				int pattern = cell % nPatternsPerLayer;
				int[][] neighbours = {{layer, pattern - 1}, {layer, pattern + 1}, {layer - 1, pattern}, {layer + 1, pattern}};
				for (int j = 0; j < neighbours.length; j++) {
					Integer neighbour = new Integer(neighbours[j][0] * nPatternsPerLayer + neighbours[j][1]);
					// Out-of-range neighbours are rejected by isNonEmptyCell before their computed
					// index is used.
					if (isNonEmptyCell(neighbours[j][0], neighbours[j][1]) && !searchOrder.contains(neighbour)) searchOrder.add(neighbour);
				}
			}
		}
	}

	private boolean isNonEmptyCell(int layer, int pattern) {
		return layer >= 0 && layer < nLayers && pattern >= 0 && pattern < nPatternsPerLayer && searchLayers[layer].getPattern(pattern).length() > 0;
	}

	private boolean isFilled(int layer, int pattern) {
		// A cell counts as filled while its globalHitAnnId is not -1, and fillCell resets it when
		// it leaves the cell.
		return layer >= 0 && layer < nLayers && pattern >= 0 && pattern < nPatternsPerLayer && globalHitAnnId[layer][pattern] >= 0;
	}

	protected void clearHitData(int fileIndex) {
		complexFileIndex = fileIndex;
		for (int layer = 0; layer < nLayers; layer++) {
			for (int pattern = 0; pattern < nPatternsPerLayer; pattern++) {
				globalHitAnnId[layer][pattern] = -1;
				hitValues[layer][pattern] = null;
			}
		}
	}

	/**
	 * Finds all hits that contain the annotation set in the globalHit entries of the given cell.
	 */
	protected void investigateComplexPattern(int layer, int pattern, Connection con) throws SQLException {
		// The cell must be searchOrder[0], the first non-empty cell, with all its globalHit
		// entries set by the caller after clearHitData, because filling resumes at order index 1.
		// Its annotation must be one that this cell's query returns, or the lookup by id finds
		// nothing.
		getCandidates(layer, pattern, globalHitTierId[layer][pattern]);
		hitValues[layer][pattern] = ((Candidate) candidatesById.get(new Integer(globalHitAnnId[layer][pattern]))).value;

		int nHits = statistics.nHits;
		fillCell(1);
		// Counts the starting annotation once, however many complete hits it led to.
		if (statistics.nHits > nHits) statistics.nAnnotationsWithHit ++;
	}

	private void fillCell(int orderIndex) throws SQLException {
		if (!keepExecuting) return;
		// Every cell in the order is filled, so the current assignment is one hit.
		if (orderIndex == searchOrder.size()) {
			addComplexHit();
			return;
		}
		int cell = ((Integer) searchOrder.get(orderIndex)).intValue();
		int layer = cell / nPatternsPerLayer;
		int pattern = cell % nPatternsPerLayer;

		// a neighbour in the row gives its tier, a neighbour in the column the layer's tier domain
		ArrayList tiers = layerTierDomains[layer];
		// Horizontal constraints require the same tier, so a filled left or right neighbour
		// narrows the search to its one tier.
		if (isFilled(layer, pattern - 1)) {
			tiers = new ArrayList();
			tiers.add(new Integer(globalHitTierId[layer][pattern - 1]));
		} else if (isFilled(layer, pattern + 1)) {
			tiers = new ArrayList();
			tiers.add(new Integer(globalHitTierId[layer][pattern + 1]));
		}

		for (int i = 0; i < tiers.size(); i++) {
			ArrayList cellCandidates = getCandidates(layer, pattern, ((Integer) tiers.get(i)).intValue());
			for (int j = 0; j < cellCandidates.size(); j++) {
				Candidate c = (Candidate) cellCandidates.get(j);
				// Each check applies only when that neighbour is already filled; a neighbour
				// filled later checks the pair on its own turn. The row uses the left cell's right
				// constraint, and the column uses the upper layer's down constraint, with the
				// earlier cell passed first.
				if (isFilled(layer, pattern - 1) && !keepsHorizontalConstraint(searchLayers[layer].getConstraintRight(pattern - 1),
						globalHitTierId[layer][pattern - 1], globalHitPosition[layer][pattern - 1], globalHitEndTime[layer][pattern - 1],
						c.tierId, c.position, c.beginTime)) continue;
				if (isFilled(layer, pattern + 1) && !keepsHorizontalConstraint(searchLayers[layer].getConstraintRight(pattern),
						c.tierId, c.position, c.endTime,
						globalHitTierId[layer][pattern + 1], globalHitPosition[layer][pattern + 1], globalHitBeginTime[layer][pattern + 1])) continue;
				if (isFilled(layer - 1, pattern) && !keepsVerticalConstraint(searchLayers[layer - 1].getConstraintDown(pattern),
						globalHitBeginTime[layer - 1][pattern], globalHitEndTime[layer - 1][pattern], c.beginTime, c.endTime)) continue;
				if (isFilled(layer + 1, pattern) && !keepsVerticalConstraint(searchLayers[layer].getConstraintDown(pattern),
						c.beginTime, c.endTime, globalHitBeginTime[layer + 1][pattern], globalHitEndTime[layer + 1][pattern])) continue;

				// Sets this cell, then tries every way to fill the rest; cancelling stops both
				// loops.
				globalHitAnnId[layer][pattern] = c.annId;
				globalHitTierId[layer][pattern] = c.tierId;
				globalHitBeginTime[layer][pattern] = c.beginTime;
				globalHitEndTime[layer][pattern] = c.endTime;
				globalHitPosition[layer][pattern] = c.position;
				hitValues[layer][pattern] = c.value;
				fillCell(orderIndex + 1);
				if (!keepExecuting) break;
			}
		}
		// Marks the cell empty again, so backtracking in earlier cells does not see a stale hit.
		globalHitAnnId[layer][pattern] = -1;
	}

	private ArrayList getCandidates(int layer, int pattern, int tierId) throws SQLException {
		String key = layer + " " + pattern + " " + tierId;
		ArrayList cellCandidates = (ArrayList) candidates.get(key);
		// Each cell query runs once per tier per node, and its results are also indexed by
		// annotation id for investigateComplexPattern.
		if (cellCandidates == null) {
			cellCandidates = new ArrayList();
			cellQueries[layer][pattern].setInt(1, tierId);
			ResultSet rs = cellQueries[layer][pattern].executeQuery();
			while (rs.next()) {
				Candidate c = new Candidate();
				c.annId = rs.getInt(1);
				c.tierId = tierId;
				c.beginTime = getValue(rs, 2);
				c.endTime = getValue(rs, 3);
				c.position = rs.getInt(4);
				c.value = rs.getString(5);
				cellCandidates.add(c);
				candidatesById.put(new Integer(c.annId), c);
			}
			rs.close();
			candidates.put(key, cellCandidates);
		}
		return cellCandidates;
	}

	// "cns an=:2" -> {"an", "=", "2"}; "cns l overlap" -> {"l overlap"}; "cns none" and empty -> {"none"}
	private String[] splitConstraint(String constraint) {
		String c = constraint.startsWith("cns ") ? constraint.substring(4) : constraint;
		if (c.length() == 0) return new String[] {"none"};
		int colon = c.indexOf(':');
		if (colon < 0) return new String[] {c};
		// The operator is the one character before the colon: "an=:2" gives an, = and 2.
		return new String[] {c.substring(0, colon - 1), c.substring(colon - 1, colon), c.substring(colon + 1)};
	}

	// "=", "+" (greater) or "-" (less)
	private boolean compare(long value, String operator, long n) {
		if (operator.equals("+")) return value > n;
		if (operator.equals("-")) return value < n;
		// Any operator other than + or - compares for equality.
		return value == n;
	}

	private boolean keepsHorizontalConstraint(String constraint, int leftTier, int leftPosition, long leftEnd, int rightTier, int rightPosition, long rightBegin) {
		// Both annotations must be on one tier, with the right one at a later position. "an"
		// compares the number of annotations between them, so positions 3 and 6 leave 2; "ms"
		// compares the gap from the left end to the right begin. Any other constraint needs only
		// the order.
		if (leftTier != rightTier || rightPosition <= leftPosition) return false;
		String[] c = splitConstraint(constraint);
		if (c[0].equals("an")) return compare(rightPosition - leftPosition - 1, c[1], Long.parseLong(c[2]));
		if (c[0].equals("ms")) return compare(rightBegin - leftEnd, c[1], Long.parseLong(c[2]));
		return true;
	}

	private boolean keepsVerticalConstraint(String constraint, long upperBegin, long upperEnd, long lowerBegin, long lowerEnd) {
		String[] c = splitConstraint(constraint);
		// Three parts name the times: the first letter picks the upper begin (b) or end, the
		// second the lower. "cns be-:50" requires the upper begin minus the lower end to be below
		// 50.
		if (c.length == 3) {
			long first = c[0].charAt(0) == 'b' ? upperBegin : upperEnd;
			long second = c[0].charAt(1) == 'b' ? lowerBegin : lowerEnd;
			return compare(first - second, c[1], Long.parseLong(c[2]));
		}
		if (c[0].equals("aligned")) return upperBegin == lowerBegin && upperEnd == lowerEnd;
		// Overlap is strict, so intervals where one ends exactly where the other begins do not
		// overlap, and "no overlap" accepts them.
		if (c[0].equals("overlap")) return upperBegin < lowerEnd && lowerBegin < upperEnd;
		if (c[0].equals("l overlap")) return upperBegin < lowerBegin && upperEnd > lowerBegin && upperEnd < lowerEnd;
		if (c[0].equals("r overlap")) return upperBegin > lowerBegin && upperBegin < lowerEnd && upperEnd > lowerEnd;
		if (c[0].equals("surrounding")) return upperBegin <= lowerBegin && upperEnd >= lowerEnd;
		if (c[0].equals("within")) return lowerBegin <= upperBegin && upperEnd <= lowerEnd;
		if (c[0].equals("no overlap")) return upperEnd <= lowerBegin || lowerEnd <= upperBegin;
		// Unknown constraints, including none, always hold.
		return true;
	}

	private void addComplexHit() throws SQLException {
		ComplexHitData hitData = constructComplexHitResultString(hitValues, null, globalHitAnnId, false);
		// The limits apply to the whole hit span, from its earliest begin to its latest end, not
		// to each cell.
		if (!isDurationInRange(hitData.endTime - hitData.beginTime)) return;
		if (beginAfter > 0 && hitData.beginTime < beginAfter) return;
		if (endBefore > 0 && hitData.endTime > endBefore) return;

		// hit parameters are stored for the first 100000 hits only
		if (statistics.nHits < 100000) {
			for (int layer = 0; layer < nLayers; layer++) {
				for (int pattern = 0; pattern < nPatternsPerLayer; pattern++) {
					// Empty cells have no arrays. Every stored cell gets hit number 1, and the
					// layer's file id records the file index set by clearHitData.
					int[] annIds = searchLayers[layer].getHitAnnIdsForPattern(pattern);
					if (annIds == null) continue;
					annIds[statistics.nHits] = globalHitAnnId[layer][pattern];
					searchLayers[layer].getHitNumberForPattern(pattern)[statistics.nHits] = 1;
				}
				int[] fileIds = searchLayers[layer].getHitFileIds();
				if (fileIds != null) fileIds[statistics.nHits] = complexFileIndex;
			}
		}
		statistics.nHits ++;
		// The frequency value is the whole joined hit string, e.g. "a b / N V".
		updateFrequencyStatistics(hitData.hitString, globalHitAnnId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex],
				complexFileIndex, firstNonEmptyLayerIndex, firstNonEmptyPatternIndex);
	}

	/**
	 * The values of a hit's cells row by row, cells in a row joined by spaces and rows by " / "
	 * (e.g. "a b / N V"), with the earliest begin and the latest end of its annotations.
	 * 
	 * @param values the cells' values, or null when they are read from the database
	 * @param statement the statement whose connection reads values and times, if fromDatabase
	 * @param hitAnnIds the annotation id of each cell, -1 for an empty cell
	 * @param fromDatabase read values and times by annotation id instead of taking values and
	 * the globalHit times
	 */
	protected ComplexHitData constructComplexHitResultString(String[][] values, Statement statement, int[][] hitAnnIds, boolean fromDatabase) throws SQLException {
		ComplexHitData hitData = new ComplexHitData();
		hitData.hitString = "";
		hitData.beginTime = Long.MAX_VALUE;
		// With no non-empty cell the times stay at MAX_VALUE and MIN_VALUE and the string stays
		// empty.
		hitData.endTime = Long.MIN_VALUE;

		int nRows = 0;
		PreparedStatement getAnnotation = null;
		if (fromDatabase) {
			getAnnotation = statement.getConnection().prepareStatement(
					"SELECT annotation, begin_time, end_time FROM " + schemaName + ".annotations WHERE ann_id = ?");
		}
		for (int layer = 0; layer < hitAnnIds.length; layer++) {
			String row = null;
			for (int pattern = 0; pattern < hitAnnIds[layer].length; pattern++) {
				if (hitAnnIds[layer][pattern] < 0) continue;
				String value;
				long beginTime;
				long endTime;
				if (fromDatabase) {
					getAnnotation.setInt(1, hitAnnIds[layer][pattern]);
					ResultSet rs = getAnnotation.executeQuery();
					// Each id is expected to be a row of annotations.
					rs.next();
					value = rs.getString(1);
					beginTime = getValue(rs, 2);
					endTime = getValue(rs, 3);
					rs.close();
				} else {
					value = values[layer][pattern];
					beginTime = globalHitBeginTime[layer][pattern];
					endTime = globalHitEndTime[layer][pattern];
				}
				row = (row == null) ? value : row + " " + value;
				hitData.beginTime = Math.min(hitData.beginTime, beginTime);
				hitData.endTime = Math.max(hitData.endTime, endTime);
			}
			// Layers with no cells add nothing, not even a separator.
			if (row != null) hitData.hitString += (nRows++ > 0 ? " / " : "") + row;
		}
		if (getAnnotation != null) getAnnotation.close();

		return hitData;
	}
}
