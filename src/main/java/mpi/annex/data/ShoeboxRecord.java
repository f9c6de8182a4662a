package mpi.annex.data;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Models a record in a shoebox record file.
 * 
 * Currently used: tiernames, time. No time math here!
 * 
 * Strategy: Put is called for every line of the record. The constructor
 * instead signals the start of a new record depending on the tier name. Does
 * not enforce proper Shoebox syntax.
 * 
 */

public class ShoeboxRecord {
	private static Logger _logger = Logger.getLogger(ShoeboxRecord.class.getName());

	private Hashtable<String, Vector<String>> record = new Hashtable<String, Vector<String>>();
	private ShoeboxTiers tiers;
	private boolean knownTiers;
	private long startTime;
	private long endTime;
	private String recordInfo; // for error messages, coordinate info, probably
								// the ref tag string value
	private String lastTag; // necessary when . tags follow
	private boolean lineBreaksCleaned; // efficiency: re-align lines only when
										// necessary
	private int longestAlignedTier;
	private boolean virtualTime; // no real time, created arbitrarily

	public ShoeboxRecord(String line, ShoeboxTiers tiers, boolean knownTiers) {
		// The text after the record marker becomes the "ref" tier value. A marker with no text
		// gives an empty string.
		recordInfo = getTierContent(line);
		this.knownTiers = knownTiers;
		if (tiers == null) { // this is an error situation
			tiers = new ShoeboxTiers();
			this.knownTiers = false;
			_logger.warn("Warning: tiers were null");
		}
		this.tiers = tiers;
		startTime = -1;
		endTime = -1;
		virtualTime = false;
		lastTag = null;
		lineBreaksCleaned = false;
		longestAlignedTier = -1;
		Vector<String> refLabel = new Vector<String>();
		refLabel.add(recordInfo);
		record.put("ref", refLabel);
		// Registering "ref" here means even a parser without a meta file always has a REF tier,
		// placed first in the tier order.
		tiers.put("ref", TierType.REF);
	}

	/*
	 * Puts a tier into the tier table associated with a single record, always
	 * watch out of multi-valued records.
	 */
	public void put(String line) {
		// parse times but ignore them if illegal
		if (knownTiers && getTierTag(line) != null && tiers.getType(getTierTag(line)) == TierType.TIME) {
			if (!parseTime(getTierTag(line), getTierContent(line))) {
				_logger.warn("Warning: illegal time in: " + line);
			}
		}
		// determine the tier, put expects a non-null, non-ref tag
		String tag = getTierTag(line);
		if (tag == null) {
			// A line with no backslash marker continues the previous tag. Every line of a
			// multi-line tier therefore adds one more entry to that tag's list.
			tag = lastTag; // the case of '.' tags
		}
		lastTag = tag;
		if (tag == null) { // contains '.' always, but unknown tier type
			if (line.trim().length() > 0) {
				_logger.warn("Warning: no tag in line " + line);
			}
			return;
		}
		if (knownTiers && tiers.getType(tag) == null) {
			_logger.warn("Warning: ignoring unspecified tag: " + tag);
		}
		// check time
		if (!knownTiers) {
			if (parseTime(tag, getTierContent(line))) {
				tiers.put(tag, TierType.TIME);
			}
		}
		// put into hash of multi-valued record
		Vector<String> lines = record.get(tag);
		if (lines == null) {
			lines = new Vector<String>();
			record.put(tag, lines);
		}
		lines.add(getTierContent(line));
		// check aligned status, this can only be done until all lines are in
		if (!knownTiers && tiers.getType(tag) != TierType.TIME || tiers.getType(tag) == TierType.UNKNOWN) {
			if (isProbablyAligned(tag, getTierContent(line))) {
				tiers.put(tag, TierType.ALIGNED);
			} else {
				tiers.put(tag, TierType.BLOCK);
			}
		}
	}

	/**
	 * Provides virtual start and end times for records without times, so
	 * records do not share the same times.
	 * 
	 * @param successor
	 */
	public void provideAlternativeTime(ShoeboxRecord successor, int virtualIndex) {
		if (startTime == -1 || endTime == -1) {
			virtualTime = true;
		}
		if (startTime == -1) { // no time provided by tags
			// multiply by 10 secs, that should suffice usually
			startTime = virtualIndex * 10000L;
		} 
		// The successor's start time may be -1, and then the fallback below applies. It may also
		// be a virtual time, since the caller fills in successors in order.
		if (endTime == -1 && successor != null) { // end time could be provided by
										// next record
			endTime = successor.startTime;
		}
		if (endTime == -1) {
			endTime = (virtualIndex + 1) * 10000L;
		}
	}

	/**
	 * This joins continuation lines one at a time, pass after pass. Before each join, the first
	 * line of an aligned tier is padded to one column past the longest aligned line, so continued
	 * columns stay lined up across tiers.
	 */
	private void cleanLineBreaks() {
		// This starts from 0 rather than -1 so that a record with no aligned tiers reports length
		// 0.
		longestAlignedTier = 0;
		// join all the lines of a tier into its first line
		// keep doing this as long as at least one tier has line breaks
		boolean more = true;
		while (more) {
			more = false;
			// the longest tier matters for the actual lengths
			findNewLongestAlignedTier();
			for (String tag : tags()) {
				Vector<String> lines = record.get(tag);
				if (lines == null) { // caused by (line oriented) missing subtiers
					continue;
				}
				if (lines.size() > 1) {											
					// test length and add spaces if required
					if (TierType.ALIGNED.equals(tiers.getType(tag))) {
						while (lines.elementAt(0).length() < longestAlignedTier + 1) {
							// pad
							lines.set(0, lines.elementAt(0) + " ");
						}
					}
					lines.set(0, lines.elementAt(0) + lines.elementAt(1)); 
					lines.remove(1);					
				}
				if (lines.size() > 1) {
					more=true;
				}
			}
		}
		// recompute the longest value, it must be equal to the length of the content
		// of the longest aligned tier
		findNewLongestAlignedTier();
		lineBreaksCleaned = true;
	}

	private void findNewLongestAlignedTier() {
		for (String tag : this.tags()) {
			if (TierType.ALIGNED.equals(getTierType(tag)) && 
					record.get(tag) != null
					&& record.get(tag).firstElement().length() > longestAlignedTier) {
				longestAlignedTier = record.get(tag).firstElement().length();
			}
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public Collection<String> tags() {
		return tiers.names(true);
	}

	public ShoeboxTiers tiers() {
		return tiers;
	}

	public String getContent(String tag) {
		// Only the first call joins the lines. Lines put in after that are kept but never merged.
		if (!lineBreaksCleaned) {
			cleanLineBreaks(); // join lines of multi-line tiers
		}
		if (record.get(tag) == null) {
			return null;
		}
		return record.get(tag).firstElement();
	}

	public TierType getTierType(String tag) {
		return tiers.getType(tag);
	}

	/**
	 * Returns the length of the longest aligned tier. Here again: we could be much more
	 * careful with decisions, determine the longest cell heights individually
	 * for the different tiers instead. We did not so far because dropping
	 * characters irreversibly is too bad.
	 * 
	 */
	public int getLongestAlignedTier() {
		if (!lineBreaksCleaned) {
			cleanLineBreaks();
		}
		return longestAlignedTier;
	}

	public String toString() {
		return record.toString() + tiers.toString();
	}

	private boolean parseTime(String tag, String content) {
		if (content == null) {
			return false;
		}
		long time = parseTimeString(content); // convert to millisec, -1 if
												// illegal
		// Keep this flexible so we can parse both explicit and differential
		// times independent of the tag name
		if (time != -1 && (tag == null || !tag.startsWith("E"))) { // tag
																	// == null
																	// intended
			startTime = time;
		} else if ("EUDICOt0".equals(tag) || "ELANBegin".equals(tag)) { // EUDICOt0
			startTime = time;
		} else if ("EUDICOt1".equals(tag) || "ELANEnd".equals(tag)) {
			endTime = time;
		} else if ("EUDICOp".equals(tag) || "ELANParticipant".equals(tag) || (tag != null && tag.startsWith("ELANMedia"))) {
			return false; // only interested in timestamps here
		} else if (time != -1) {
			startTime = time;
		}
		return (time != -1); // time was parsed, we need it, answer is true
	}

	/**
	 * Parses a time string expressed as a time in seconds
	 * 
	 * @param time
	 * @return the time in milliseconds, -1 if the string is not a number
	 */
	public static long parseTimeString(String time) {
		try {
			double d = Double.parseDouble(time);
			// Seconds are converted to milliseconds and truncated, so 1.5 gives 1500. A parsed
			// "-0.001" also yields -1, which callers read as illegal.
			return (long) (d * 1000.0);
		} catch (NumberFormatException e) {
			// not a time tier
			return -1;
		}
	}

	/**
	 * Returns the tag without the line-leading backslash. Null for lines
	 * without a marker.
	 */
	public static String getTierTag(String line) {
		if (!line.startsWith("\\")) {
			return null;
		}
		// A marker with no space, such as "\tx", has the whole rest of the line as its tag and
		// empty content.
		if (line.indexOf(" ") == -1) { // empty lines option
			return line.substring(1).trim();
		}
		return line.substring(1, line.indexOf(" "));
	}

	/**
	 * Returns the content of a Shoebox tier line, without the final carriage
	 * return, the tag and the space after the tag.
	 * 
	 * @param line
	 * @return the content of the line (value of the tier)
	 */
	public static String getTierContent(String line) {
		if (line.endsWith("\r")) {
			line = line.substring(0, line.length() - 1);
		}
		if (!line.startsWith("\\")) {
			return line;
		}
		if (line.indexOf(" ") == -1) { // empty lines option
			return "";
		}
		return line.substring(line.indexOf(" ") + 1, line.length());
	}

	/**
	 * Determines whether a tier should be aligned. The current criterion is
	 * whether, within a single line, elements are separated by '  ' (2
	 * consecutive spaces instead of a single space).
	 * 
	 * @param content
	 * @return true if the tier content looks like it should be aligned, else
	 *         false
	 */
	private static boolean isProbablyAligned(String tag, String content) {
		// Two spaces inside the trimmed content are the only test. Leading and trailing spaces do
		// not count.
		return content.trim().indexOf("  ") != -1;
	}
}
