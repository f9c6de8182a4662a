package mpi.annex.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Parses a transcription file in the shoebox/toolbox format.
 * 
 * The tier types are either read from a .mkr/.typ meta data file or
 * determined while parsing the records.
 */
public class ShoeboxParser {
	private static Logger _logger = Logger.getLogger(ShoeboxParser.class.getName());

	/**
	 * Holds the marker name without its backslash. It is compared with ShoeboxRecord.getTierTag,
	 * so a line starts a record only when its tag equals this exactly.
	 */
	public String REF_TAG = "ref"; // record marker, "\ref" unless a meta file
									// or the file content says otherwise
	private ShoeboxTiers tiers;
	private File file;
	private boolean knownTiers;

	/**
	 * Creates a parser for a Shoebox file without meta data; the tier types
	 * are determined while parsing.
	 */
	public ShoeboxParser(File shoeboxFile) throws IOException {
		this.file = shoeboxFile;
		// first pass: guess tiertypes
		this.tiers = new ShoeboxTiers();
		knownTiers = false;
		guessRefTag();
	}

	/*
	 * Creates a parser for a Shoebox file whose tier structure is defined in a
	 * .mkr or .typ meta data file.
	 */
	public ShoeboxParser(File shoeboxFile, File metaFile) throws IOException {
		// The tier types come from the meta file. ShoeboxRecord then trusts them and does not
		// reclassify a known type by guessing.
		knownTiers = true;
		this.file = shoeboxFile;
		if (metaFile.getName().endsWith(".mkr")) {
			readMarkerFile(metaFile);
		} else {
			readMetaFiles(metaFile, null);
		}
	}

	/**
	 * Parse a .mkr meta data file.
	 * @param markerFile
	 */
	public void readMarkerFile(File markerFile) throws IOException {
		_logger.debug("Reading marker file " + markerFile);
		this.tiers = new ShoeboxTiers(); // recreate
		try {
			BufferedReader read = new BufferedReader(new FileReader(markerFile));
			String line = null;
			String marker = null;
			String charset = null;
			String stereotype = null;
			String parent = null;
			while ((line = read.readLine()) != null) {
				if (line.startsWith("marker:")) {
					// The fields before "charset:" are only remembered. A marker is registered
					// when its charset line is read, so each block must end with charset, and
					// values left over from the previous block carry into the next one.
					marker = line.substring(7, line.length()).trim();
				} else if (line.startsWith("parent:")) {
					parent = line.substring(7, line.length()).trim();
				} else if (line.startsWith("stereotype:")) {
					stereotype = line.substring(11, line.length()).trim();
				} else if (line.startsWith("charset:")) {
					charset = line.substring(8, line.length()).trim();
					// add the marker
					if ("null".equals(parent)) {
						REF_TAG = marker;
						tiers.put("ref", TierType.REF);
					} else {
						TierType type = TierType.UNKNOWN;
						if ("Symbolic Subdivision".equals(stereotype)) {
							type = TierType.ALIGNED;
						} else if ("Time".equals(stereotype)) {
							type = TierType.TIME;
						}
						if ("UTF-8".equals(charset)) {
							tiers.put(marker, type, "UTF-8");
						} else {
							tiers.put(marker, type);
						}
						// This comes after put so that setParent finds the marker and does not
						// throw IllegalArgumentException.
						tiers.setParent(marker, parent);
					}
				}
			}
			read.close();
		} catch (IOException e) {
			_logger.error("IOException in readMarkerFile: " + e + " for: " + markerFile);
			throw e;
		}
		_logger.info("typ file tier structure: " + tiers + " for: " + markerFile);
	}

	// reads the record marker, the tier markers and their parents from a typ file
	public void readMetaFiles(File typFile, File langFile) throws IOException {
		this.tiers = new ShoeboxTiers(); // recreate
		try {
			BufferedReader typ = new BufferedReader(new FileReader(typFile));
			String line = null;
			String marker = null;
			while ((line = typ.readLine()) != null) {
				if (line.startsWith("\\mkrRecord ")) {
					REF_TAG = line.substring(11, line.length()).trim();
					tiers.put("ref", TierType.REF);
				}
				// This is not an else-if, so a "\mkrRecord" line is still checked against the
				// later branches.
				if (line.startsWith("\\+mkr ")) {
					marker = line.substring(6, line.length()).trim();
					tiers.put(marker, TierType.UNKNOWN);
				} else if (line.startsWith("\\mkrOverThis ") && marker != null) {
					String parent = line.substring(13, line.length()).trim();
					tiers.setParent(marker, parent);
					marker = null;
				}
			}
			typ.close();
		} catch (IOException e) {
			_logger.error("IOException in readMetaFiles: " + e + " for: " + typFile);
			throw e;
		}
		_logger.info("typ file tier structure: " + tiers + " for: " + typFile);
	}

	private void guessRefTag() throws IOException {
		try {
			BufferedReader read = new BufferedReader(new FileReader(file));
			String line = null;
			int countR = 0;
			int countRef = 0;
			while ((line = read.readLine()) != null) {
				// The trailing space keeps markers such as "\reference" from being counted as
				// record markers.
				if (line.startsWith("\\ref ")) {
					countRef++;
				}
				if (line.equals("\\ref")) {
					_logger.warn("Ref tag line without content in: " + file);
					countRef++;
				}
				if (line.startsWith("\\r ")) {
					countR++;
				}
			}
			read.close();
			// "\ref" wins over "\r" whenever both appear. If neither appears, REF_TAG keeps its
			// initial value "ref".
			if (countRef > 0) {
				REF_TAG = "ref";
			}
			if (countRef == 0 && countR > 0) {
				REF_TAG = "r";
			}
			if (countRef == 0 && countR == 0) {
				_logger.warn("Neither ref nor r record marker found in: " + file);
			}
		} catch (IOException ioe) {
			_logger.error("IOException in guessRefTag: " + ioe + " for: " + file);
			throw ioe;
		}
		if (!"ref".equals(REF_TAG)) {
			_logger.info("Assuming record marker " + REF_TAG + " for: " + this.file);
		}
	}

	/**
	 * This is one-pass, the tier types were either defined in a
	 * metadata file or are recognized automatically while parsing.
	 * 
	 */
	public void parse(AnnexTranscription transcription) throws IOException {
		try {
			FlexEncReader utf8reader = null;
			if (knownTiers) {
				// With known tiers the reader gets one encoding per tier name. Without them it
				// works from the file alone.
				utf8reader = new FlexEncReader(new FileInputStream(file), tiers.getEncodingHash());
			} else {
				utf8reader = new FlexEncReader(file);
			}
			
			ShoeboxRecord record = null;
			ShoeboxRecord lastRecord = null;
			int state = 0; // initialized = 0, record ongoing = 1
			int recCount = 0;
			String line = null;
			int lineNumber = 0;
			StringBuilder header = new StringBuilder("Shoebox header:\n");
			int emptyCount = 0;
			int emptyLen = 0;
			while ((line = utf8reader.readLine()) != null) { // this has to handle UTF-8
															// manually
				lineNumber++;
				if (line.length() == 0) {
					continue; // skip empty lines, reduces parsing effort,
					// does only go astray in badly formed input
				}
				// Whitespace-only lines are counted for the log but still fall through. Inside a
				// record they are stored as content.
				if (line.trim().length() == 0) {
					emptyCount++;
					emptyLen += line.length();
				}
				if (REF_TAG.equals(ShoeboxRecord.getTierTag(line))) {
					// new record marker found
					if (lastRecord != null) {
						// A record is emitted one step late because its end time can default to
						// the start time of the record that follows. The record passed in is the
						// one read after lastRecord.
						lastRecord.provideAlternativeTime(record, recCount++);
						createTranscription(lastRecord, transcription);
					}
					lastRecord = record; // delayed parsing because of start/end time computation
					record = new ShoeboxRecord(line, tiers, knownTiers);
					state = 1;
					// This is set again at every record. Only the lines before the first record
					// marker are in the header, so the value stays the same.
					transcription.setInfo(header.toString());
				} else {
					if (state == 0) {
						header.append(line.trim());
						header.append("\n");
					} else {
						// record is never null here: state becomes 1 only after a record has been
						// created.
						record.put(line);
					}
				}
			}
			// After the file ends, the record still held back is emitted with the last one read as
			// its successor. The last one read gets no successor and ends up with a virtual end
			// time.
			if (lastRecord != null) { // delayed parsing
				lastRecord.provideAlternativeTime(record, recCount++);
				createTranscription(lastRecord, transcription);
			}
			if (record != null) {
				record.provideAlternativeTime(null, recCount++);
				createTranscription(record, transcription);
			}
			utf8reader.close();
			if (emptyCount > 0) {
				_logger.info("Whitespace-only lines: " + emptyCount + " (spaces: " + emptyLen + ") in: " + file);
			}
		} catch (IOException e) {
			_logger.error("IOException in parse: " + e + " for: " + file);
			throw e;
		}
		// This runs after the reader is closed. An empty association log means no non-time tier
		// was ever registered, which is treated as a failure.
		String assoc = createTierAssociations(transcription);
		if (assoc.length() == 0) {
			_logger.error("ShoeboxParser: No tiers found in: " + file);
			throw new IOException("File contains no Shoebox tiers at all");
		} else {
			_logger.debug("ShoeboxParser: Tiers: " + assoc + " in file: " + file);
		}
	}


	/**
	 * Splits the content at runs of spaces and spreads the tokens over [startTime, endTime] in
	 * proportion to their column. For example, "ab  cd" with longest=10 over 0 to 1000 gives "ab"
	 * from 0 to 400 and "cd" from 400 to 1000. The last token always ends at column longest.
	 */
	public void tokenizeTier(AnnexTier tier, String content, int longest, long startTime, long endTime) {
		int position = 0;
		int lastPosition = 0;
		while (content.length() > 0) {
			String token = null;
			int firstSpace = content.indexOf(" ");
			if (firstSpace == -1) { // last word
				token = content;
				content = "";
				lastPosition = position;
				position = longest;
			} else {
				lastPosition = position;
				token = content.substring(0, firstSpace);
				position += token.length();
				// The remaining content starts at the space, so the loop below adds the width of
				// the gap to position. The next token therefore begins at its real column.
				content = content.substring(firstSpace);
				while (content.length() > 0 && content.charAt(0) == ' ') {
					content = content.substring(1);
					position++;
				}
			}
			AnnexAnnotation annexAnnot = new AnnexAnnotation(token,
					getAlignTime(lastPosition, longest, startTime, endTime),
					getAlignTime(position, longest, startTime, endTime), true, null);
			tier.addAnnotation(annexAnnot);
		}
	}

	private void createTranscription(ShoeboxRecord record, AnnexTranscription transcription) {
		for (String tag : record.tags()) {
			if (record.getContent(tag) == null) {
				continue;
			}
			// Calling getContent first makes the record join its multi-line tiers. That sets the
			// longest-aligned-tier value used below.
			switch (record.getTierType(tag)) {
			case ALIGNED:
				tokenizeTier(getOrCreateTier(transcription, tag), record.getContent(tag), record
						.getLongestAlignedTier(), record.getStartTime(), record.getEndTime());
				break;
			case UNKNOWN:
			case BLOCK:
			case REF:
				getOrCreateTier(transcription, tag).addAnnotation(
						new AnnexAnnotation(record.getContent(tag), record.getStartTime(), record.getEndTime(),
								true, null));
				break;
			case TIME:
				// Time tiers only supply record times. They never become annotation tiers.
				break;
			}
		}
	}

	/**
	 * Attempts to establish parent relationships between the tiers and links
	 * the annotations of aligned tiers to their parent annotations.
	 * 
	 * @return a log of the tier associations
	 * 
	 * @post: parents and references only exist for aligned tiers/layers
	 */
	private String createTierAssociations(AnnexTranscription transcription) {
		StringBuffer assocLog = new StringBuffer();
		// Time tiers are left out here, matching createTranscription, which never creates tiers
		// for them.
		for (String tierName : tiers.names(false)) {
			if (tiers.getType(tierName) == TierType.ALIGNED) {
				assocLog.append("A:");
			}
			if (tiers.getParent(tierName) == null) {
				assocLog.append("[" + tierName + "]");
			} else if ("ref".equals(tiers.getParent(tierName))) {
				assocLog.append(tierName);
			} else {
				assocLog.append(tierName + "<" + tiers.getParent(tierName));
			}
			AnnexTier childTier = null;
			try {
				childTier = getTier(transcription, tierName);
			} catch (IllegalArgumentException e) {
				_logger.warn("Warning (createTierAssociations): tier not found: " + tierName);
				assocLog.append("? ");
				continue;
			}
			if (childTier.annotations.size() == 1) {
				AnnexAnnotation anno = (AnnexAnnotation) childTier.annotations.get(0);
				_logger.debug("One-annotation-tier: " + tierName + "[" + anno.beginTime + "-"
						+ anno.endTime + "] <" + anno.value + ">");
				assocLog.append('@');
			}
			assocLog.append(' ');
			if (tiers.getParent(tierName) == null) {
				childTier.parentTier = null;
				continue;
			} else {
				// This throws IllegalArgumentException if the parent tier was never created, for
				// example a meta-file parent that has no content in the data.
				AnnexTier parentTier = getTier(transcription, tiers.getParent(tierName));
				childTier.parentTier = parentTier;
				// only in aligned tier references are possible (time tiers also qualify as parents)
				if (tiers.getType(tierName) == TierType.ALIGNED) {
					childTier.type = "ALIGNED";
					for (int i = 0; i < childTier.annotations.size(); i++) {
						AnnexAnnotation annot = (AnnexAnnotation) childTier.annotations.get(i);
						AnnexAnnotation mother = null;
						// the last parent annotation starting not later than the child is the mother
						for (int j = 0; j < parentTier.annotations.size(); j++) {
							AnnexAnnotation next = (AnnexAnnotation) parentTier.annotations.get(j);
							// This relies on the parent's annotations being in ascending
							// begin-time order, which holds because records are added in file
							// order.
							if (next.beginTime > annot.beginTime) {
								break;
							}
							mother = next;
						}						
						if (mother == null) {
							_logger.warn("Warning: could not find mother for element " + tierName
									+ "." + annot.value + " on level "
									+ tiers.getParent(tierName));
						}
						annot.refAnnotation = mother;
					}
				}
			}
		}
		return assocLog.toString().trim();
	}

	/**
	 * Finds a tier by name, otherwise adds one at the end.
	 * 
	 * @param tierName
	 * @return the tier
	 */
	private AnnexTier getOrCreateTier(AnnexTranscription transcription, String tierName) {
		try {
			return getTier(transcription, tierName);
		} catch (IllegalArgumentException e) {
			AnnexTier tier = new AnnexTier(tierName, "text");
			transcription.getTiers().add(tier);
			return tier;
		}
	}

	/**
	 * Finds a tier by name in the annex table.
	 * 
	 * @param tierName
	 * @throws IllegalArgumentException
	 *             if the name cannot be found
	 * @return the tier
	 */
	private AnnexTier getTier(AnnexTranscription transcription, String tierName)
			throws IllegalArgumentException {
		AnnexTier tier = null;
		for (int i = 0; i < transcription.getTiers().size(); i++) {
			AnnexTier iterate = (AnnexTier) transcription.getTiers().get(i);
			if (iterate.name.equals(tierName)) {
				tier = iterate;
				break;
			}
		}
		if (tier == null) {
			throw new IllegalArgumentException("tier not found: " + tierName);
		}
		return tier;
	}

	/**
	 * The position i is taken as a fraction of last. If last is 0 the fraction is NaN or infinite,
	 * and the cast to long then gives 0 or Long.MAX_VALUE.
	 */
	private long getAlignTime(int i, int last, long startTime, long endTime) {
		double position = ((double) i) / last;
		long duration = endTime - startTime;
		return ((long) (position * duration)) + startTime;
	}

	private void printAnnexTranscription(AnnexTranscription transcription) {
		for (Object tier : transcription.getTiers()) {
			_logger.info("| " + ((AnnexTier) tier).name + ": " + ((AnnexTier) tier).annotations.size());
		}
	}

	/**
	 * main method. Helpful for testing.
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		if (args.length == 0 || args.length > 2 || ("-d".equals(args[0]) && args.length < 2)) {
			System.out.println("ShoeboxParser sbxfile");
			System.out.println("ShoeboxParser sbxfile typfile");
			System.out.println("ShoeboxParser -d directory");
			System.out.println("[typfile is of format .typ or .mkr]");
			return;
		}
		if ("-d".equals(args[0])) {
			Vector<String> errors = new Vector<String>();
			File dir = new File(args[1]);
			File[] files = dir.listFiles();
			// listFiles returns null when args[1] is not a readable directory.
			for (int i = 0; i < files.length; i++) {
				try {
					System.out.println("Parsing " + files[i].getPath());
					new AnnexTranscription("test", AnnexParser.SHOEBOX_TYPE, files[i]);
				} catch (RuntimeException e) {
					System.out.println("Error in: " + files[i].getPath() + ": " + e);
					_logger.error("RuntimeException in main for: " + files[i].getPath() + ": " + e, e);
					errors.add(files[i].getPath());
				}
			}
			System.out.println("Parsed " + files.length + " files.");
			System.out.println("Exceptions in: " + errors);
		} else {
			if (args.length == 1) {
				new AnnexTranscription("test", AnnexParser.SHOEBOX_TYPE, new File(args[0]));
			} else if (args.length == 2) {
				new AnnexTranscription("test", new File(args[0]), new File(args[1]));
			}
		}
	}
}
