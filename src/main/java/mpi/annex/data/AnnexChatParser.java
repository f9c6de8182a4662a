package mpi.annex.data;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/** class for converting a CHAT format file to Annex */
public class AnnexChatParser
{
	/** logger for parse diagnostics */
	private static Logger _logger = Logger.getLogger(AnnexChatParser.class.getName());

	/** private inner class, for holding a block of correlated lines,
	 * corresponding to one main text tier annotation with all corresponding
	 * dependant tiers
	 */
	private static class ChatBlock
	{
		 public String[] tierNames;
		 public String[] annotationValues;
		 public long beginTime;
		 public long endTime;
	}

	/**
	 * parse the specified CHAT file
	 * @param file the CHAT file
	 * @param transcription the resulting Annex Transcription
	 * @throws IOException thrown when a CHAT file parsing error occurs
	 */
	public static void parse(File file, AnnexTranscription transcription)
		throws IOException
	{
		// try ASCII first
		String[] fullLines = DataUtil.readLines(file, null);
		// gobble any spaces in front to facilitate parsing
		String[] trimmedLines = new String[fullLines.length];
		// trimmedLines must stay index-aligned with fullLines, because every later step reads the
		// same index from both arrays.
		for (int i = 0; i < fullLines.length; i++) {
			trimmedLines[i] = fullLines[i].trim();
		}
		String encoding = null;

		// search beginning of file for later UTF-8 encoding
		for (int i = 0; i < fullLines.length; i++)
		{
			// The encoding declaration is only searched in the header, which ends at the first
			// main tier line.
			if (trimmedLines[i].startsWith("*")) {
				break;
			}
			if (trimmedLines[i].startsWith("@")) {
				// look for barest of evidence
				if (trimmedLines[i].toLowerCase().indexOf("utf8") >=0) {
					encoding = "UTF-8";
					break;
				}
				if (trimmedLines[i].toLowerCase().indexOf("utf16") >=0) {
					encoding = "UTF-16";
					break;
				}
			}
		}

		// A declared encoding causes a second read of the file; the trimmed copies are rebuilt so
		// that both arrays describe the same text.
		if (encoding != null) {
			try {
				fullLines = DataUtil.readLines(file, encoding);
			} 
			catch (MalformedInputException mie) {
				// better try ASCII
				_logger.warn("File claims to be " + encoding + " but is not, reloading as ISO-8859-1: "+ file) ;
				fullLines = DataUtil.readLines(file, null);
			}
			for (int i = 0; i < fullLines.length; i++) {
				trimmedLines[i] = fullLines[i].trim();
			}
		}
		
		// strip leading whitespace from %snd lines
		for (int i = 0; i < fullLines.length; i++) {
			// Indented %snd lines are moved to column zero so that later checks on fullLines with
			// startsWith or indexOf == 0 find them.
			if (trimmedLines[i].indexOf("%snd") == 0) {
				fullLines[i] = trimmedLines[i];
			}
		}

		parse(file.getName(), fullLines, trimmedLines, transcription);
	}

	/**
	 * parse the CHAT file at the specified URL
	 * @param url the CHAT file
	 * @param transcription the resulting Annex Transcription
	 * @throws IOException thrown when the URL was not found or not a CHAT file
	 */
	public static void parse(URL url, AnnexTranscription transcription)
		throws IOException
	{
		InputSource inputSource = new InputSource(url.openStream());
		// try ASCII first
		String[] fullLines = DataUtil.readLines(inputSource, null);
		// gobble any spaces in front to facilitate parsing
		String[] trimmedLines = new String[fullLines.length];
		for (int i = 0; i < fullLines.length; i++) {
			trimmedLines[i] = fullLines[i].trim();
		}
		
		String encoding = null;

		// search beginning of file for later UTF-8 encoding declaration
		for (int i = 0; i < fullLines.length; i++)
		{
			if (fullLines[i].startsWith("*")) {
				break;
			}
			if (fullLines[i].startsWith("@")) {
				// look for barest of evidence
				if (trimmedLines[i].toLowerCase().indexOf("utf8") >=0) {
					encoding = "UTF-8";
					break;
				}
				if (trimmedLines[i].toLowerCase().indexOf("utf16") >=0) {
					encoding = "UTF-16";
					break;
				}
			}
		}
		if (encoding != null) {
			// The first read consumed the stream, so a fresh one is opened for the re-read.
			inputSource = new InputSource(url.openStream());
			try {
				fullLines = DataUtil.readLines(inputSource, encoding);
			} 
			catch (MalformedInputException mie) {
				// better try ASCII
				_logger.warn("Remote file claims to be " + encoding + " but is not, reloading as ISO-8859-1: "+ url) ;
				// the failed read has consumed the stream, so open it again
				inputSource = new InputSource(url.openStream());
				fullLines = DataUtil.readLines(inputSource, null);
			}
			for (int i = 0; i < fullLines.length; i++) {
				trimmedLines[i] = fullLines[i].trim();
			}
		}
		
		// strip leading whitespace from %snd lines, see previous function
		for (int i = 0; i < fullLines.length; i++) {
			if (trimmedLines[i].indexOf("%snd") == 0) {
				fullLines[i] = trimmedLines[i];
			}
		}
		parse("remote node", fullLines, trimmedLines, transcription);
	}

	/**
	 * parse the given lines of a CHAT file
	 * @param fileName file name or node name without path
	 * @param fullLines the lines of the file
	 * @param trimmedLines the same lines without surrounding whitespace
	 * @param transcription the resulting Annex Transcription
	 * @throws IOException thrown when the lines are not valid CHAT
	 */
	public static void parse(String fileName, String[] fullLines, String[] trimmedLines, AnnexTranscription transcription)
		throws IOException
	{
		// This name marks the inserted placeholder main tier; the tiers it produces are removed
		// again at the end.
		final String nopTierName = "qqqqFAKETIERqqqq";
		boolean nopTierUsed = false;

		// First parse file, assumed to be in CHAT format
		// this will recognize only a fairly small subset of
		// what is allowed in CHAT
		// The chat parser holds no modifiable state and
		// so is implemented as a simple function
		// This version is oriented towards the structure
		// in the examples. An alternative approach
		// reflecting the definition will be needed to handle
		// the full known range of CHAT files

		// Parse header first, extracting essential information */
		String info = "";
		HashMap participantHash = new HashMap();
		for (int i = 0; i < fullLines.length; i++)
		{
			// The header ends only at a raw line starting with *; a * after leading whitespace is
			// logged but does not end the header.
			if (fullLines[i].startsWith("*")) {
				break;  // first real line, done with header
			}
			if (trimmedLines[i].startsWith( "*")) {
				_logger.info(
					"Header line " + i +
					" has * after leading whitespace: '" +
					trimmedLines[i] + "' in: " + fileName);
			}
			// Accomodate the "fully sloppy version", not really unknown in CHAT
			if (trimmedLines[i].startsWith( "%") && ! fullLines[i].startsWith("%")) {
				_logger.info(
					"Header line " + i +
					" has % after leading whitespace: '" +
					trimmedLines[i] + "' in: " + fileName);
			}
			else

			// Accomodate the "fully sloppy version", not really unknown in CHAT
			if (trimmedLines[i].startsWith("@") && ! fullLines[i].startsWith("@")) {
				_logger.info(
					"Header line " + i +
					" has @ after leading whitespace: '" +
					trimmedLines[i] + "' in: " + fileName);
			}

			/* Patch for missing main text lines:
			 * If an %act, %com or %sit line is encountered before any
			 * main tier line, then a "fake" annotation line is inserted
			 * on the preceding line to give it a parent.
			 */
			if ((fullLines[i].startsWith("%act")
				|| fullLines[i].startsWith("%com")
				|| fullLines[i].startsWith("%sit")	) && i > 0)
			{
				// spurious % line
				if ( ! nopTierUsed)
				{
					trimmedLines[i - 1] = "*" + nopTierName + ":\tFAKE ANNOTATION";
					fullLines[i - 1] = "*" + nopTierName + ":\tFAKE ANNOTATION";
					_logger.debug(
						"Had to insert fake annotation before '" + trimmedLines[i] +
						"' in: " + fileName);
					
					nopTierUsed = true;
				}
			}
			
			// % lines met before any placeholder exists are turned into comment lines, so the
			// block parser never sees a dependent line without a parent.
			if (fullLines[i].startsWith("%"))
			{
				if ( ! nopTierUsed) {
					_logger.warn(
						"Spurious % line before first annotation dropped: '" +
						trimmedLines[i] + "' in: " + fileName);
					// out of caution, drop it as a comment
					trimmedLines[i] = "@Comment:\tDropped: " + trimmedLines[i];
					fullLines[i] = "@Comment:\tDropped: " + fullLines[i];
				}
			} else if (fullLines[i].startsWith("@")) {
				info += trimmedLines[i] + "\n";
				
				if (fullLines[i].toLowerCase().startsWith("@participants")) {
					// 13 is the length of "@participants", the colon after it is dropped. A token such
					// as "CHI Target_Child" maps the key "*CHI" to "Target_Child". Tokens without a
					// space are ignored.
					String part = fullLines[i].substring(13).replaceFirst("^:", "").trim();
					// actually nothing stops participant names from containing a comma
					// so allow for semicolon also
					String[] tokens = part.split(",");
					String[] tokens2 = part.split(";");
					// Whichever separator yields more tokens wins.
					if (tokens2.length > tokens.length) {
						tokens = tokens2;
					}
					for (int j = 0; j < tokens.length; j++) {
						String token = tokens[j].trim();
						int firstSpace = token.indexOf(' ');
						if (firstSpace >= 0) {
							String tierName = "*" + token.substring(0, firstSpace).trim();
							String participant = token.substring(firstSpace).trim();
							participantHash.put(tierName, participant);
						}
					}
				} else if (fullLines[i].toLowerCase().startsWith("@mediafile")) {
					// 10 is the length of "@mediafile", the colon after it is dropped.
					String part = fullLines[i].substring(10).replaceFirst("^:", "").trim();
					String[] tokens = part.split(",");
					for (int j = 0; j < tokens.length; j++) {
						String soundFileName = tokens[j].trim();
						AnnexMediaDescriptor mediaDescriptor =
							new AnnexMediaDescriptor();
						mediaDescriptor.fileName = soundFileName;
						mediaDescriptor.mimeType = DataUtil.getMediaTypeFromName(
							mediaDescriptor.fileName);
						transcription.getMediaDescriptors().add(mediaDescriptor);
					}
				}
			}
		}
		transcription.setInfo(info);

		// Find sound track information, take first
		boolean aligned = false;
		String soundFileName = null;
		int i = 0;

		while (i < fullLines.length)
		{
			if ( ! trimmedLines[i].startsWith("%snd")) {
				i++;
				continue; // skip until find snd line
			}

			aligned = true;
			// The line is split on whitespace and quotes, so in %snd:"a.wav" 0 1500 the second
			// token is a.wav.
			String[] tokens = trimmedLines[i].split("[\\s\"]+");
			if (tokens.length > 1) {
				soundFileName = tokens[1];
			} else {
				_logger.warn("No sound file name: '" +
					trimmedLines[i] + "' in: " + fileName);
				soundFileName = "Unknown.wav";
			}
			break;
		}


		// Put this sound file first in the media descriptors,
		// removing an existing descriptor for the same file
		if (aligned)
		{
			// The index is found before the insert at position 0. That insert shifts the old entry
			// by one, hence the removal at index + 1.
			int index = -1;
			ArrayList mds = transcription.getMediaDescriptors();
			for (int mdIndex = 0; mdIndex < mds.size(); mdIndex++) {
				AnnexMediaDescriptor md = (AnnexMediaDescriptor) mds.get( mdIndex );
				if (md.fileName.toLowerCase().equals(soundFileName.toLowerCase())) {
					index = mdIndex;
					break;
				}
			}

			AnnexMediaDescriptor mediaDescriptor =
				new AnnexMediaDescriptor();
			mediaDescriptor.fileName = soundFileName;
			mediaDescriptor.mimeType = DataUtil.getMediaTypeFromName(mediaDescriptor.fileName);
			transcription.getMediaDescriptors().add(0, mediaDescriptor);

			if (index >= 0) {
				transcription.getMediaDescriptors().remove(index + 1);
			}
		}
		
		// Now we parse the whole set of chat blocks, one chat block for
		// each main tier line plus all following lines
		// associated with that top level annotation.
		// This is a bit complicated because of the way the CHAT format is
		// designed.
		// parse everything after the header

		final String ALIGNED_PARENT_TIER_SUFFIX = "-aligned";
		// Unaligned blocks chain on from the previous block's end in 1000 ms steps: 0-1000,
		// 1000-2000, and so on.
		long lastUsedTime = 0;
		HashMap tierHash = new HashMap();
		ArrayList chatBlocks = new ArrayList();
		int idx = 0;
		for (idx = 0; idx < fullLines.length; idx++)
		{
			if ( ! fullLines[idx].startsWith("*"))
			{
				if (trimmedLines[idx].startsWith("*"))
				{
					// continuation lines starting with asterisk are not allowed,
					// and should not be ignored silently
					if (trimmedLines[idx].lastIndexOf("*") > 0) {
						_logger.debug("Continuation line has initial * after whitespace: '" +
							trimmedLines[idx] + "' in: " + fileName);
						continue;
					}

					// if this is a real tier line with whitespace before the
					// star, then we hit serious problems.
					// For instance, it would be illegal to have this line:
					// *   Mish: h#
					_logger.info("Continuation line starts with * after whitespace: '" +
						trimmedLines[idx] + "' in: " + fileName);
				}

				continue;  // everything else is a continuation line
			}

			/*
			  We now have detected a new top level (main text) tier.
			  First determine the lines of the chat block
			  using firstLine and lastLine indexes, then parse the lines
			  and extract all annotation information.
			*/

			int firstLine = idx;
			int lastLine = idx;

			if (aligned) {
				// must handle potential error case of main text tier with no corresponding
				// sound file snd line
				while (lastLine < fullLines.length) {
					if (fullLines[lastLine].indexOf("%snd") == 0) {
						break;
					}
					lastLine++;
				}

				// check for sound tier disappearing
				if (lastLine == fullLines.length) {
					aligned = false;
					idx--;  // need to redo this text tier line to do the unaligned version
					continue;
				}

				/* We found the %snd line at lastLine.
				 * Lines following it up to the next * line still belong to the current
				 * chat block; the %snd line is moved down past them.
				 */
				int sndLine = lastLine;
				// Lines after %snd up to the next * line join the block. Each one swaps with %snd,
				// so %snd ends up as the block's last line.
				while (lastLine + 1 < fullLines.length) {
					if (fullLines[lastLine + 1].indexOf("*") == 0) {
						break;
					}
					lastLine++;

					// swap the line with the %snd line before it
					 String temp = trimmedLines[lastLine - 1];
					 trimmedLines[lastLine - 1] = trimmedLines[lastLine];
					 trimmedLines[lastLine] = temp;
					 temp = fullLines[lastLine - 1];
					 fullLines[lastLine - 1] = fullLines[lastLine];
					 fullLines[lastLine] = temp;
				}
			} else {
				// unaligned: the block is the main line plus directly following % lines
				while(lastLine + 1 < fullLines.length)
				{
					if (fullLines[lastLine + 1].indexOf("%") == 0) {
						lastLine++;
					} else {
						break;
					}
				}
			}

			int nLines = lastLine - firstLine + 1;

			/* The chat block is determined, now initialize the ChatBlock object
			    and loop over its lines to set the tier names, values and
			    times from the %snd line.
			*/

			ChatBlock block = new ChatBlock();
			block.tierNames = new String[nLines];
			block.annotationValues = new String[nLines];
			// These defaults hold only for blocks without a %snd line; a %snd line overwrites
			// them.
			block.beginTime = lastUsedTime;
			block.endTime = block.beginTime + 1000; // will be fixed later on
			String lastMainTierName = "";
			String[] tokens = new String[4];
			for (int j = 0; j < nLines; j++)
			{
				String line = trimmedLines[firstLine + j];
				String fullLine = fullLines[firstLine + j];
				if (fullLine.startsWith("@"))
				{
					// @Begin and @End lines need only be "skipped"
					block.tierNames[j] = null; // skip this line
					continue;
				}

				if (line.startsWith("%snd"))
				{
					// if this block was not aligned, then we wouldn't get here
					block.tierNames[j] = null; // skip this line

					// first parse one to four string tokens, track how many we got
					StringTokenizer st = new StringTokenizer(line);
					int nn = 0;
					// Resetting these slots keeps tokens from an earlier line from passing the
					// completeness check.
					tokens[2] = null;
					tokens[3] = null;
					while (nn < tokens.length && st.hasMoreTokens()) {
							tokens[nn++] = st.nextToken();
					}
					if (tokens[2] == null || tokens[3] == null) {
						_logger.warn("Chat parser syntax error in snd line: " +
							(firstLine + j) + " text: " + line + " in: " + fileName);
						throw new IOException("AnnexChatParser: Incomplete snd line: " + line);
					}

					try {
						// Times are parsed as float and truncated, so "1234.9" becomes 1234.
						block.beginTime = (long) Float.parseFloat( tokens[2]);
						block.endTime = (long) Float.parseFloat( tokens[3]);
					} catch (NumberFormatException nfe) {
						_logger.warn("Chat parser number format error in snd line: " +
							(firstLine + j) + " text: " + line + " in: " + fileName);
						throw new IOException("AnnexChatParser: Malformed snd line: " + line);
					}

					continue;
				}

				int firstColon = line.indexOf(':');

				if (fullLine.startsWith("*"))
				{
					if (firstColon < 1) {
						_logger.warn("Chat parser error, missing colon in main tier line: " +
							(firstLine + j) + " text: " + line + " in: " + fileName);
						throw new IOException("Chat parse error, missing colon in main tier line: " + line);
					}

					tokens[0] = line.substring(0, firstColon).trim();
					tokens[1] = line.substring(firstColon + 1).trim();
					lastMainTierName = tokens[0];
					block.tierNames[j] = lastMainTierName;
					block.annotationValues[j] = tokens[1];

					// The first sighting of a main tier creates a virtual-time parent
					// "<name>-aligned" and then the tier itself. Both are stored in tierHash
					// before any dependent tier looks up its parent.
					if ( ! tierHash.containsKey( lastMainTierName)) {
						AnnexTier parentTier =
							makeTier(
								lastMainTierName + ALIGNED_PARENT_TIER_SUFFIX,
								fileName);
						parentTier.hasVirtualTime = true;
						transcription.getTiers().add(parentTier);
						tierHash.put(parentTier.name, parentTier);

						AnnexTier tier =
							makeTier(
									lastMainTierName,
									fileName);
						tier.participant = (String) participantHash.get(tier.name);
						if (tier.participant == null) {
							tier.participant = "unknown";
						}
						tier.parentTier = parentTier;
						transcription.getTiers().add(tier);
						tierHash.put( tier.name, tier);
					}
					continue;
				}

				if (fullLine.startsWith("%"))
				{
					if (firstColon < 1) {
						_logger.warn("Chat parser error, missing colon in dependent tier line: " +
							(firstLine + j) + " text: " + line + " in: " + fileName);
						throw new IOException("Chat parse error, missing colon in dependent tier line: " + line);
					}

					tokens[0] = line.substring(0, firstColon).trim();
					tokens[1] = line.substring(firstColon + 1).trim();

					// A dependent tier name is prefixed by the current main tier, for example
					// "*CHI-%mor". The dash is what later marks it as dependent.
					block.tierNames[j] = lastMainTierName + "-" + tokens[0];
					block.annotationValues[j] = tokens[1];

					if ( ! tierHash.containsKey(
						block.tierNames[j]))
					{
						AnnexTier tier = makeTier(
							block.tierNames[j], fileName);
						tier.parentTier =
							(AnnexTier) tierHash.get( lastMainTierName);
						transcription.getTiers().add(tier);
						tierHash.put( tier.name, tier);
					}
					continue;
				}

				// continuation line (not starting with *, @ or %)
				if (line.startsWith("*") || line.startsWith("@") || line.startsWith("%")) {
					_logger.info("Line starts with whitespace followed by *, @ or %: '" +
						line + "' in: " + fileName);
				}
				// A continuation line merges into the previous line's value, and that earlier
				// entry is nulled so only the joined text is kept. j is never 0 here because a
				// block starts with a * line.
				block.tierNames[j] = block.tierNames[j - 1];
				// concatenate continuation lines with a space
				block.annotationValues[j] = block.annotationValues[j - 1] + " " + line.trim();
				block.tierNames[j - 1] = null; // skip previous lines
				block.annotationValues[j - 1] = null; // skip previous lines
			}

			chatBlocks.add(block);
			lastUsedTime = block.endTime;
			idx = lastLine; // skip these lines
		}

		/* Generate annotations for the chat blocks.
		 * The order of the chat blocks on the list is consistent with document order.
		 * We just iterate over the tier line information, noting that main text tiers
		 * have no dash in their name, and dependant tiers can be identified
		 * by having a name containing a dash
		 */
		HashMap done = new HashMap();
		for (idx = 0; idx < chatBlocks.size(); idx++)
		{
			ChatBlock block = (ChatBlock) chatBlocks.get(idx);
			AnnexAnnotation alignedAnnotation = null;
			AnnexAnnotation annotation = null;
			AnnexAnnotation depAnnotation = null;
			String parentTierName = "";

			done.clear();
			for (int j = 0; j < block.tierNames.length; j++)
			{
				// text tier line annotations, remember definition of a text tier as being a tier
				// with name not containing a dash
				if (block.tierNames[j] == null || done.containsKey(block.tierNames[j]) ||
					block.tierNames[j].indexOf('-') >= 0)
				{
					continue;
				}

				// get text tier line as the top level annotation for the corresponding parent tier
				String mainTierName = block.tierNames[j];
				parentTierName = mainTierName + ALIGNED_PARENT_TIER_SUFFIX;
				alignedAnnotation = new AnnexAnnotation("", block.beginTime, block.endTime, true, null);
				alignedAnnotation.refAnnotation = null;
				((AnnexTier) tierHash.get(parentTierName)).annotations.add(alignedAnnotation);

				// check how many we need and update corresponding timing
				int nAnnotations = 0;

				for (int k = j; k < block.tierNames.length; k++) {
					if (block.tierNames[k] != null && block.tierNames[k].equals(mainTierName)) {
						nAnnotations++;
					}
				}
				// The block span is split evenly among the tier's lines: 3000 ms with 2 lines
				// gives 1500 each. nAnnotations is at least 1, because line j itself matches.
				long timeStep = (alignedAnnotation.endTime - alignedAnnotation.beginTime) / nAnnotations;
				long lastEndTime = alignedAnnotation.beginTime;

				for (int k = j; k < block.tierNames.length; k++)
				{
					// find text tier line and dependant lines
					if (block.tierNames[k] == null || ! block.tierNames[k].equals(mainTierName)) {
						continue;
					}

					annotation =
						new AnnexAnnotation(block.annotationValues[k], lastEndTime, lastEndTime + timeStep, false, null);
					annotation.refAnnotation = alignedAnnotation;
					((AnnexTier) tierHash.get(mainTierName)).annotations.add(annotation);
 					lastEndTime = annotation.endTime;

					// add dependant tiers corresponding to this text line
					for (int m = k + 1; m < block.tierNames.length; m++)
					{
						// Dependent lines must directly follow their main line; the first line
						// that is not one of them ends the scan.
						if (block.tierNames[m] == null ||
							! block.tierNames[m].startsWith(mainTierName) ||
							block.tierNames[m].indexOf('%') <= 0)
						{
							break;
						}

						depAnnotation =
							new AnnexAnnotation(block.annotationValues[m], annotation.beginTime,
								annotation.endTime, false, null);
						depAnnotation.refAnnotation = annotation;
						((AnnexTier) tierHash.get(block.tierNames[m])).annotations.add(depAnnotation);
					}
				}

				// update final annotation end times
				if (annotation != null && alignedAnnotation != null)
				{
					// The last annotation is stretched to the block end to absorb the division
					// remainder. With 1000 ms and 3 lines, 333 ms each ends at 999 and is set to
					// 1000.
					annotation.endTime = alignedAnnotation.endTime;
					if (depAnnotation != null) {
						depAnnotation.endTime = annotation.endTime;
					}
				}

				// check off the annotations done for this chat block
				done.put(block.tierNames[j], null);
			}
		}


		/*
		Now verify for errors, we check for each aligned main text tier that
		there are no time overlaps, and shorten the overlapping annotations. */

		ArrayList tiers = transcription.getTiers();
		for (idx = 0; idx < tiers.size(); idx++)
		{
			AnnexTier tier = (AnnexTier) tiers.get(idx);
			if (tier.name.indexOf( ALIGNED_PARENT_TIER_SUFFIX) < 0) {
				continue;
			}

			AnnexAnnotation ann = null;
			AnnexAnnotation prev = null;
			for (int j = 0; j < tier.annotations.size(); j++)
			{
				ann = (AnnexAnnotation) tier.annotations.get(j);
				// Overlaps are resolved by matching the annotation back to its block through
				// identical begin and end times.
				if ( prev != null && prev.endTime > ann.beginTime) {
					// find the chat block of the overlapping annotation
					for (int k = 0; k < chatBlocks.size(); k++) {
						ChatBlock block = (ChatBlock) chatBlocks.get(k);
						if (ann.beginTime != block.beginTime || ann.endTime != block.endTime) {
							continue;
						}

						// does the block start with this tier ?
						String firstTierName = block.tierNames[0] + ALIGNED_PARENT_TIER_SUFFIX;
						// When the block starts with this tier, the earlier annotation is cut
						// back; otherwise the later one starts later. Children are re-split
						// afterwards.
						if (firstTierName.equals(tier.name)) {
							// shorten the previous annotation
							prev.endTime = ann.beginTime;
							updateReferencesTo(prev, transcription);
						} else {
							// shorten the new annotation
							ann.beginTime = prev.endTime;
							updateReferencesTo(ann, transcription);
						}
					}
				}
				prev = ann;
			}
		}

		// now move the remaining tiers under a common parent
		String[] specialTierNames = {
			"%act",
			"%sit",
			"%com"};

		tiers = transcription.getTiers();

		for (idx = 0; idx < specialTierNames.length; idx++)
		{
			ArrayList specialTiers = new ArrayList();
			for (int j = 0; j < tiers.size(); j++)
			{
				AnnexTier tier = (AnnexTier) tiers.get(j);
				// indexOf, as the special name is preceded by the main tier name
				if (tier.name.toLowerCase().indexOf(specialTierNames[idx]) >= 0) {
					specialTiers.add(tier);
				}
			}
			if (specialTiers.size() > 0)
			{
				// create parent and special tier from scratch
				AnnexTier parentTier =
					makeTier(specialTierNames[idx] + ALIGNED_PARENT_TIER_SUFFIX, fileName);
				parentTier.hasVirtualTime = true;
				tiers.add(parentTier);

				AnnexTier specialTier =
					makeTier(specialTierNames[idx], fileName);
				specialTier.parentTier = parentTier;
				tiers.add(specialTier);

				// add all annotations from found tiers
				// first add them all to a list, then sort it by start time
				ArrayList annotations = new ArrayList();

				for (int j = 0; j < specialTiers.size(); j++)
				{
					AnnexTier tier = (AnnexTier) specialTiers.get(j);
					annotations.addAll(tier.annotations);
					tiers.remove(tier);  // and remove from parent
				}
				Collections.sort(annotations, new AnnotationTimeComparator());

				// update the special tier and create the parent annotations
				AnnexAnnotation previousAnnotation = null;
				Iterator iter = annotations.iterator();
				while (iter.hasNext())
				{
					AnnexAnnotation annotation = (AnnexAnnotation) iter.next();

					if ( previousAnnotation != null && previousAnnotation.endTime > annotation.beginTime) {
						// The begin time is clamped to the previous end time so that annotations
						// on the merged tier do not overlap.
						annotation.beginTime = previousAnnotation.endTime; // make this a legal tier
					}

					AnnexAnnotation parentAnnotation =
						new AnnexAnnotation("", annotation.beginTime, annotation.endTime, true, null);
					annotation.refAnnotation = parentAnnotation;
					parentTier.annotations.add(parentAnnotation);
					specialTier.annotations.add(annotation);
				}
			}
		}

		/* Remove the fake tiers that may have been inserted for error recovery
		 * purposes.
		 */
		for (idx = 0; idx < tiers.size(); idx++) {
			AnnexTier tier = (AnnexTier) tiers.get(idx);
			// Each loop removes one tier whose name contains the placeholder name; the two loops
			// together remove the tier and its "-aligned" parent.
			if (tier.name.toLowerCase().indexOf(nopTierName.toLowerCase()) >= 0) {
				tiers.remove(tier);
				break;
			}
		}

		// the fake tier also has an aligned parent tier
		for (idx = 0; idx < tiers.size(); idx++) {
			AnnexTier tier = (AnnexTier) tiers.get(idx);
			if (tier.name.toLowerCase().indexOf(nopTierName.toLowerCase()) >= 0) {
				tiers.remove(tier);
				break;
			}
		}
	}

	/**
	 * Dummy tier creator method.
	 *
	 * @param name the tier name, used to determine the tier id and tier type
	 * @param fileName primitive present alternative to a line number
	 *
	 * @return a newly created (possibly empty) Annex Tier
	 */
	private static AnnexTier makeTier( String name, String fileName)
	{
		// we need to extract the tier type out if we use pure
		// tier identifiers
		int pos = name.lastIndexOf("%");
		// The type is the text after the last %, so "*CHI-%mor" gives "mor". A name with only a *
		// gives "text".
		String type = "unknown";

		if (pos >= 0) {
			type = name.substring(pos + 1).trim();
		} else if (name.lastIndexOf("*") > -1) {
			type = "text";
		} else {
			_logger.warn( "Tier type neither text nor dependant: " +
				name + " in: " + fileName);
		}

		return new AnnexTier(name, type);
	}

	/**
	 * Takes the previous, correct annotation and recursively updates
	 * the references of all of the tiers that relate to it...
	 */
	private static void updateReferencesTo(
		AnnexAnnotation annotation,
		AnnexTranscription transcription)
	{
		ArrayList referers = new ArrayList();
		ArrayList tiers = transcription.getTiers();
		for (int i = 0; i < tiers.size(); i++)
		{
			AnnexTier tier = (AnnexTier) tiers.get(i);
			referers.clear();
			for (int j = 0; j < tier.annotations.size(); j++)
			{
				AnnexAnnotation ann = (AnnexAnnotation) tier.annotations.get(j);
				if (ann.refAnnotation == annotation) {
					referers.add(ann);
				}
			}
			if (referers.size() > 0)
			{
				AnnexAnnotation referer = null;
				// Referers get equal slices of the parent span. The last one ends exactly at the
				// parent's end, and each referer then passes its new span down to its own
				// referers.
				long step = 
					(annotation.endTime - annotation.beginTime) / referers.size();
				for (int j = 0; j < referers.size(); j++) {
					referer = (AnnexAnnotation) referers.get(j);
					referer.beginTime = annotation.beginTime + j * step;
					referer.endTime = referer.beginTime + step;
				}
				referer.endTime = annotation.endTime;
				
				// now collect and call recursively
				for (int j = 0; j < referers.size(); j++) {
					referer = (AnnexAnnotation) referers.get(j);
					updateReferencesTo(referer, transcription);
				}
			}
		}
	}

	private static class AnnotationTimeComparator implements Comparator {

		/**
		 * Orders annotations by begin time.
		 * @param obj1 AnnexAnnotation
		 * @param obj2 AnnexAnnotation
		 * @return -1, 0 or 1
		 */
		public int compare(Object obj1, Object obj2) {
			AnnexAnnotation ann1 = (AnnexAnnotation) obj1;
			AnnexAnnotation ann2 = (AnnexAnnotation) obj2;

			// Only begin times are compared; the order of end times has no effect.
			if (ann1.beginTime - ann2.beginTime < 0) {
				return -1;
			} else if (ann1.beginTime - ann2.beginTime > 0) {
				return 1;
			}
			return 0;
		}
		
		@Override
		public boolean equals(Object obj) {
			return false;
		}
	}
}
