package mpi.annex.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ShoeboxParser {
    private static Logger _logger = Logger.getLogger(ShoeboxParser.class.getName()); 
    
    // the tier tag signaling the beginning of a new record:
    public String REF_TAG = "ref";
    
    // the tiertypes for all shoebox tiers encoutered in this file
    // including the ref-tier itself
    private ShoeboxTiers tiers;
    
    // the file to be parsed
    private File file;
    
    // indicates whether some type marker file was present
    private boolean knownTiers;
    
    /**
     * Constructs a parser. The parsing itself is initiated by <code>parse()</code>.
     * 
     * @param shoeboxFile the file to be parsed
     */
    public ShoeboxParser(File shoeboxFile) throws IOException {
        this.file = shoeboxFile;
        this.tiers = new ShoeboxTiers();
        this.knownTiers = false;
        // haven't had a typ file
        try {
			guessRefTag();
		} catch (IOException e) {
			throw e;
		}
    }

    /**
     * Constructs a parser. The parsing itself is initiated by <code>parse()</code>.
     * 
     * @param shoeboxFile the file to be parsed
     * @param metaFile a supposedly matching type file (typ or mkr)
     */
    public ShoeboxParser(File shoeboxFile, File metaFile) {
        this.knownTiers = true;
        this.file = shoeboxFile;
        // Only names ending in ".mkr" are read as marker files; everything else is treated as a
        // typ file.
        if (metaFile.getName().endsWith(".mkr")) {
            readMarkerFile(metaFile);
        } else {
            readMetaFiles(metaFile, null);
        }
    }

    public void readMarkerFile(File markerFile) {
    	_logger.debug("Reading marker file " + markerFile);
        tiers = new ShoeboxTiers();
        try {
            BufferedReader read = new BufferedReader(new FileReader(markerFile));
            String line = null;
            String marker = null; // the marker name
            String charset = null; // the specified charset, e.g. 'UTF-8'
            String stereotype = null; // the stereotype, decides the tier type
            String parent = null; // 'null' for the record marker, or another marker
        
            while ((line = read.readLine()) != null) {
                if (line.startsWith("marker:")) {
                    marker = line.substring(7, line.length()).trim();
                    continue;
                }
                if (line.startsWith("parent:")) {
                    parent = line.substring(7, line.length()).trim();
                    continue;
                }
                if (line.startsWith("stereotype:")) {
                    stereotype = line.substring(11, line.length()).trim();
                    continue;
                }
                // The charset line closes a block, so the tier is only stored here. Marker, parent
                // and stereotype keep their previous block's values if a block omits them.
                if (line.startsWith("charset:")) {
                    // charset is the last entry of each block, so process here
                    charset = line.substring(8, line.length()).trim();
                
                    // The literal "null" parent marks the record marker. It is stored under "ref"
                    // rather than its own name, and REF_TAG takes the real name so parse() can
                    // match it.
                    if ("null".equals(parent)) {
                        REF_TAG = marker;
                        tiers.put("ref", TierType.REF);
                        continue;
                    } // else...
                    TierType type = TierType.UNKNOWN;
                    if ("Symbolic Subdivision".equals(stereotype)) {
                        type = TierType.ALIGNED;
                    } else if ("Time".equals(stereotype)) {
                        type = TierType.TIME;
                    }
                    // Only UTF-8 is passed on as a tier encoding; every other charset leaves the
                    // tier without one.
                    if ("UTF-8".equals(charset)) {
                        tiers.put(marker, type, "UTF-8");
                    } else {
                        tiers.put(marker, type);
                    }
                    tiers.setParent(marker, parent);
                }
            }
            read.close();
        } catch (IOException e) {
            _logger.error("IOException in readMarkerFile: " + e + " for: " + markerFile);
        }
        _logger.info("typ file tier structure: " + tiers + " for: " + markerFile);
    }

    /**
     * Reads the record marker, the markers and their parents from a typ file.
     * @param typFile
     * @param langFile
     */
    public void readMetaFiles(File typFile, File langFile) {
        tiers = new ShoeboxTiers();
        try {
            BufferedReader typ = new BufferedReader(new FileReader(typFile));
            String line = null;
            String marker = null;
            while ((line = typ.readLine()) != null) {
                // The substring offsets equal the prefix lengths including the trailing space: 11,
                // 6 and 13.
                if (line.startsWith("\\mkrRecord ")) {
                    REF_TAG = line.substring(11, line.length()).trim();
                    tiers.put("ref", TierType.REF);
                }
                if (line.startsWith("\\+mkr ")) {
                    marker = line.substring(6, line.length()).trim();
                    tiers.put(marker, TierType.UNKNOWN);
                    continue;
                }
                // Only the first \mkrOverThis after a \+mkr sets the parent, because marker is
                // cleared afterwards. Parent lines before any \+mkr are ignored.
                if (line.startsWith("\\mkrOverThis ") && marker != null) {
                    String parent = line.substring(13, line.length()).trim();
                    tiers.setParent(marker, parent);
                    marker = null;
                }
            }
            typ.close();
        } catch (IOException e) {
            _logger.error("IOException in readMetaFiles: " + e + " for: " + typFile);
        }
        _logger.info("typ file tier structure: " + tiers + " for: " + typFile);
    }

    /**
     * Figures out whether record markers are "ref" or "r", 
     * based on the content - for files without type file.
     * @throws IOException 
     */
    private void guessRefTag() throws IOException {
        try {
            // Reads the whole file once before parse() reads it again.
            BufferedReader read = new BufferedReader(new FileReader(file));
            String line = null;
            int countR = 0;
            int countRef = 0;
        
            while ((line = read.readLine()) != null) {
                // The trailing space in the prefix keeps markers that merely start with "ref" or
                // "r" from counting. Any \ref line wins over \r lines.
                if (line.startsWith("\\ref ")) { countRef++; }
                if (line.startsWith("\\r ")) { countR++; }
            }
            read.close();
        
            if (countRef > 0) { REF_TAG = "ref"; }
            if (countRef == 0 && countR > 0) { REF_TAG = "r"; }
            // With neither marker present, REF_TAG stays at its current value.
            if (countRef == 0 && countR == 0) {
                _logger.warn("Neither ref nor r record marker found in: " + file);
            }
        
        } catch (IOException ioe) {
            _logger.error("IOException in guessRefTag: " + ioe + " for: " + file);
            throw ioe;
        }
        if (!"ref".equals(REF_TAG)) {
            _logger.info("Assuming record marker " + REF_TAG + " for: " + file);
        }
    }

    /**
     * Parses the file and adds the Shoebox data to <code>transcription</code>.
     * 
     * @param transcription an AnnexTranscription object to store the data
     * @throws IOException 
     */
    public void parse(AnnexTranscription transcription) throws IOException {
        try {
            FlexEncReader reader = null;
            if (knownTiers) {
                // With a marker or typ file, each tier is read in its declared encoding; otherwise
                // the reader gets only the file.
                reader = new FlexEncReader(new FileInputStream(file), tiers.getEncodingHash());
            } else {
                reader = new FlexEncReader(file);
            }
            ShoeboxRecord record = null;
            ShoeboxRecord lastRecord = null;
            int state = 0;		// 1 = after first record marker
            int recCount = 0;	// counter
            String line = null;
            int lineNumber = 0;
            StringBuilder header = new StringBuilder("Shoebox header:\n");
            int emptyCount = 0;
            int emptyLen = 0;
        
            while ((line = reader.readLine()) != null) {
                lineNumber++;
            
                if (line.length() == 0) {
                    continue;
                }
                // Whitespace-only lines are only counted, not skipped. They still fall through to
                // the header or to the current record.
                if (line.trim().length() == 0) {
                    emptyCount++;
                    emptyLen += line.length();
                }
            
                if (REF_TAG.equals(ShoeboxRecord.getTierTag(line))) {
                    // get last record, set its end time to the beginning of the new one, and create transcription tiers
                    if (lastRecord != null) {
                        // A record is emitted only once the marker after its successor appears, so
                        // the successor passed here is already complete and can supply this
                        // record's end time. With markers R1, R2 and R3, R1 is emitted at R3's
                        // marker with R2 as its successor. recCount numbers the emitted records
                        // from 0.
                        lastRecord.provideAlternativeTime(record, recCount++);
                        createTranscription(lastRecord, transcription);
                    }
                    lastRecord = record;
                
                    // create new record container
                    record = new ShoeboxRecord(line, tiers, knownTiers);
                    state = 1;
                
                    // flush header
                    transcription.setInfo(header.toString());
                    continue;
                }
            
                // Lines before the first record marker form the header. If no marker ever appears,
                // the whole file ends up here.
                if (state == 0) {
                    // encountered a line before the first record table -> header
                    header.append(line.trim());
                    header.append("\n");
                    continue;
                }
            
                // or else new line of same record
                record.put(line);
            
            }
            // last buffered record
            if (lastRecord != null) {
                lastRecord.provideAlternativeTime(record, recCount++);
                createTranscription(lastRecord, transcription);
            }
            // The final record has no successor, so it gets null; the one before it is emitted
            // just above with this record as its successor.
            if (record != null) {
                record.provideAlternativeTime(null, recCount++);
                createTranscription(record, transcription);
            }
        
            reader.close();
            if (emptyCount > 0) {
                _logger.info("Whitespace-only lines: " + emptyCount + " (spaces: " + emptyLen + ") in: " + file);
            }
        
        } catch (IOException e) {
            _logger.error("IOException in parse: " + e + " for: " + file);
            throw e;
        }
        // An empty association string means no tier names are known, which is reported as an
        // IOException.
        String assoc = createTierAssociations(transcription);
        if (assoc.length() == 0) {
            _logger.error("ShoeboxParser: No tiers found in: " + file);
            throw new IOException("File contains no Shoebox tiers at all");
        }
        _logger.debug("ShoeboxParser: Tiers: " + assoc + " in file: " + file);
    }

    /**
     * Tokenizes the shoebox tier data and adds it to <code>tier</code>.
     * 
     * @param tier the target tier
     * @param content the current data of the tier
     * @param longest the length of the longest aligned tier of the record (in characters)
     * @param startTime timestamp of the beginning of the record in ms
     * @param endTime timestamp of the end of the record in ms
     */
    public void tokenizeTier(AnnexTier tier, String content, int longest, long startTime, long endTime) {
        TreeMap tokenHash = new TreeMap();
        int recBe = 0; // Aggregated length of tokens (+spaces) _before_ each one
        int recEn = 0; // The same including the current token
        String token = null;
        while (content.length() > 0) {
            // Characters left in content: at least one token
            int firstSpace = content.indexOf(" ");
            if (firstSpace == -1) {
                // No space, we are at the last token
                token = content;
                content = "";
                recBe = recEn;
                // The last token is stretched to the longest aligned tier, so every aligned tier
                // of a record ends at the same time. If the content ends in spaces, the loop ends
                // in the other branch and the last token stops at its own length instead.
                recEn = longest;
            } else {
                // First token in content
                recBe = recEn;
                token = content.substring(0, firstSpace);
                recEn += token.length();
                content = content.substring(firstSpace);
                // Remove preceding spaces, add them to the "left bound"
                while (content.length() > 0 && content.charAt(0) == ' ') {
                    content = content.substring(1);
                    recEn++;
                }
            }
            // Create AnnexAnnotation and add it to the tier
            AnnexAnnotation annexAnnot = new AnnexAnnotation(token,
                    getAlignTime(recBe, longest, startTime, endTime),
                    getAlignTime(recEn, longest, startTime, endTime), true, null);
            tier.addAnnotation(annexAnnot);
        }
    }

    private void createTranscription(ShoeboxRecord record, AnnexTranscription transcription) {
        Iterator tagiterator = record.tags().iterator();
        while (tagiterator.hasNext()) {
            String tag = (String) tagiterator.next();
            // Skip entries that don't have any content at all
            if (record.getContent(tag) == null) continue;
            // Tags of type TIME, or of any type not listed, add no annotations.
            switch (record.getTierType(tag)) {
                // Aligned tiers are timed against the record's longest aligned tier, so tokens on
                // parallel tiers line up by character position.
                case ALIGNED: tokenizeTier(getOrCreateTier(transcription, tag),
                                    record.getContent(tag),
                                    record.getLongestAlignedTier(),
                                    record.getStartTime(),
                                    record.getEndTime());
                            break;
                case UNKNOWN:
                case BLOCK:
                case REF:
                    getOrCreateTier(transcription, tag).addAnnotation(
                            new AnnexAnnotation(record.getContent(tag), 
                                    record.getStartTime(), record.getEndTime(), true, null));
            }
        }
    }

    private String createTierAssociations(AnnexTranscription transcription) {
        StringBuffer assocLog = new StringBuffer();
        Iterator it = tiers.names(false).iterator();
        while (it.hasNext()) {
            String tierName = (String) it.next();
            // Log format: "A:" marks aligned, "[x]" has no parent, a bare name has "ref" as
            // parent, "x<p" names another parent. "?" means declared but never created, and "@"
            // means a single annotation.
            if (tiers.getType(tierName) == TierType.ALIGNED) { assocLog.append("A:"); }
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
            } catch(IllegalArgumentException e) {
                // To prevent trouble with empty (but declared) tiers
                _logger.warn("Warning (createTierAssociations): tier not found: " + tierName);
                assocLog.append("? ");
                continue;
            }
            if (childTier.annotations.size() == 1) {
                AnnexAnnotation anno = (AnnexAnnotation) childTier.annotations.get(0);
                _logger.debug("One-annotation-tier: " + tierName + "[" + anno.beginTime + "-" + anno.endTime + "] <" + anno.value + ">");
                assocLog.append('@');
            }
            assocLog.append(' ');
            // Tiers without a parent become top-level and need no mother annotations.
            if (tiers.getParent(tierName) == null) {
                childTier.parentTier = null;
                continue;
            }
            AnnexTier parentTier = getTier(transcription, tiers.getParent(tierName));
            childTier.parentTier = parentTier;
            // from here on only parent tier, child tier and their characteristics are important
            if (tiers.getType(tierName) == TierType.ALIGNED) { 
                childTier.type = "ALIGNED"; 
                for (int i = 0; i < childTier.annotations.size(); i++) {
                    AnnexAnnotation annot = (AnnexAnnotation) childTier.annotations.get(i);
                    // find correlate on upper tier
                    AnnexAnnotation mother = null;
                    for (int j = 0; j < parentTier.annotations.size(); j++) {
                        AnnexAnnotation next = (AnnexAnnotation) parentTier.annotations.get(j);
                        // Takes the last parent annotation that begins no later than the child
                        // does. The early break relies on the parent's annotations being in
                        // begin-time order.
                        if (next.beginTime > annot.beginTime) { break; }
                        mother = next;
                    }
                    if (mother == null) {
                        _logger.warn("Warning: could not find mother for element " 
                                + tierName + "." + annot.value + " on level " + tiers.getParent(tierName));
                    }
                    annot.refAnnotation = mother;
                }
            }
        }
        
        return assocLog.toString().trim();
    }
    
    private AnnexTier getOrCreateTier(AnnexTranscription transcription, String tierName) {
        try {
            return getTier(transcription, tierName);
        } catch (IllegalArgumentException e) {
            // create tier
            AnnexTier tier = new AnnexTier(tierName, "text");
            transcription.getTiers().add(tier);
            return tier;
        }
    }
    
    private AnnexTier getTier(AnnexTranscription transcription, String tierName) throws IllegalArgumentException {
        // locate tier
        AnnexTier tier = null;
        for (int i = 0; i < transcription.getTiers().size(); i++) {
            AnnexTier iterate = (AnnexTier) transcription.getTiers().get(i);
            // Exact, case-sensitive match; the first tier with the name is used.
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
     * Maps a character offset linearly onto the record's time span. For example, i=5, size=20,
     * start 1000 and end 3000 give 0.25 * 2000 + 1000 = 1500.
     */
    private long getAlignTime(int i, int size, long startTime, long endTime) {
        // Interpolate data alignment/ progress within current record
        double position = (double) i / (double) size;
        long duration = endTime - startTime;
        long time = ((long) (position * duration)) + startTime;
        return time;
    }
    
    private void printAnnexTranscription(AnnexTranscription transcription) {
        Iterator tierit = transcription.getTiers().iterator();
        while (tierit.hasNext()) {
            AnnexTier tier = (AnnexTier) tierit.next();
            _logger.info("| " + tier.name + ": " + tier.annotations.size());
        }
    }

    public static void main(String[] args) {
        if (args.length == 0 || args.length > 2) {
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
        
            for (int i = 0; i < files.length; i++) {
                // Only RuntimeExceptions are caught per file, so one bad file does not stop the
                // directory run.
                try {
                    System.out.println("Parsing " + files[i].getPath());
                    AnnexTranscription transcription = new AnnexTranscription("test", 2, files[i]);
                } catch (RuntimeException e) {
                    System.out.println("Error in: " + files[i].getPath() + ": " + e);
                    _logger.error("RuntimeException in main for: " + files[i].getPath() + ": " + e, e);
                    errors.add(files[i].getPath());
                }
            }
        
            System.out.println("Parsed " + files.length + " files.");
            System.out.println("Exceptions in: " + errors);
        } else if (args.length == 1) {
            AnnexTranscription transcription = new AnnexTranscription("test", 2, new File(args[0]));
        } else if (args.length == 2) {
            AnnexTranscription transcription = new AnnexTranscription("test", new File(args[0]), new File(args[1]));
        }
    }

}
