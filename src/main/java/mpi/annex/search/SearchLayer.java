/*
 * Holds one row of a query grid. Per pattern index it keeps the text, the NOT mode, the modes, the
 * compiled regex and the constraints to the right and lower neighbours, plus the layer's tier
 * constraints. It also owns the arrays the search writes hits into: per pattern the annotation id
 * and hit number of each stored hit, and one file index per hit shared by the whole layer.
 */
package mpi.annex.search;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * One layer (row) of a query: its patterns with their modes and constraints, its tier
 * constraints, and the hits found for its patterns.
 */
public class SearchLayer {
	private String[] patterns;
	private boolean[] patternNOTModes;
	private String[][] modes;
	private Pattern[] regExpPatterns;
	private String[] constraintsRight;
	private String[] constraintsDown;
	private ArrayList tierConstraints = new ArrayList();

	private int[][] hitAnnIds;
	private int[][] hitNumbers;
	private int[] hitFileIds;

	public SearchLayer(int nPatterns) {
		patterns = new String[nPatterns];
		patternNOTModes = new boolean[nPatterns];
		modes = new String[nPatterns][];
		regExpPatterns = new Pattern[nPatterns];
		constraintsRight = new String[nPatterns];
		constraintsDown = new String[nPatterns];
		// The hit arrays stay null for a pattern until setPattern finds that pattern non-empty,
		// which is how later code tells empty cells apart.
		hitAnnIds = new int[nPatterns][];
		hitNumbers = new int[nPatterns][];
	}

	/**
	 * Sets a pattern; a non-empty one (or NOT() in NOT mode) gets hit arrays for 100000 hits.
	 */
	public void setPattern(int index, String pattern, boolean notMode, String[] mode, Pattern regExpPattern,
			String constraintRight, String constraintDown) {
		patterns[index] = pattern;
		patternNOTModes[index] = notMode;
		modes[index] = mode;
		regExpPatterns[index] = regExpPattern;
		constraintsRight[index] = constraintRight;
		constraintsDown[index] = constraintDown;
		// The 100000 slots match the number of hits SearchQuery stores data for. hitFileIds is
		// created with the first pattern that is searched and is shared by all patterns of the
		// layer.
		if (pattern.length() > 0 || notMode) {
			hitAnnIds[index] = new int[100000];
			hitNumbers[index] = new int[100000];
			if (hitFileIds == null) hitFileIds = new int[100000];
		}
	}

	public int getNPatterns() {
		return patterns.length;
	}

	/** the pattern text without a NOT( ) around it; empty when the cell is empty */
	public String getPattern(int index) {
		return patterns[index];
	}

	public boolean getPatternNOTMode(int index) {
		return patternNOTModes[index];
	}

	/** target, case and match mode, each with its leading space */
	public String[] getMode(int index) {
		return modes[index];
	}

	/** the compiled pattern in regular expression mode, else null */
	public Pattern getRegExpPattern(int index) {
		return regExpPatterns[index];
	}

	/** the constraint to the right neighbour, "cns none" when there is none */
	public String getConstraintRight(int index) {
		return constraintsRight[index];
	}

	/** the constraint to the neighbour below, "cns none" when there is none */
	public String getConstraintDown(int index) {
		return constraintsDown[index];
	}

	public ArrayList getTierConstraints() {
		return tierConstraints;
	}

	/** null for an empty pattern */
	public int[] getHitAnnIdsForPattern(int index) {
		return hitAnnIds[index];
	}

	/** null for an empty pattern */
	public int[] getHitNumberForPattern(int index) {
		return hitNumbers[index];
	}

	/** null when all patterns of the layer are empty */
	public int[] getHitFileIds() {
		return hitFileIds;
	}
}
