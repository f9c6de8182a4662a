package mpi.annex.data;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Creates an internal representation of an EUDICO Annotation Format (EAF File) or other annotation formats
 * from a local or remote file.
 *
 */
public class AnnexParser {  
	// annotation types
	public static final int UNKNOWN_TYPE = -1;
    /**
     * Any annotationType other than the constants below, including UNKNOWN_TYPE, makes parse
     * return false without reading the file.
     */
    public static final int EAF_TYPE = 0;
	public static final int CHAT_TYPE = 1;
	public static final int SHOEBOX_TYPE = 2;
	public static final int TEXT_PLAIN_TYPE = 3;
	public static final int TEXT_HTML_TYPE = 4;
	public static final int TEXT_XML_TYPE = 5;
	public static final int TEXT_CSV_TYPE = 6;

	/**
	 * Shared by every later Shoebox parse until it is set again; null selects the ShoeboxParser
	 * constructor without a type file.
	 */
	private static File _typFile;
	/**
	 * Created on the first EAF parse and then reused by both parseEAF overloads; each use holds
	 * its monitor.
	 */
	private static SAXParser _eafParser = null;
    private static Logger _logger = Logger.getLogger(AnnexParser.class.getName());


	//functions

	public static void setTypFile(File shoeboxTypFile){
		_typFile = shoeboxTypFile;
	}

	/**
	 * Parses the file and constructs the internal data structure of an AnnexTranscription.
	 *
	 * @param file a valid EAF file or a Chat file
	 * @param annotationType the file representing the annotations <code>AnnexParser.EAF_TYPE</code> or <code>CHAT_TYPE</code>
	 * @param transcription the newly created transcription
	 *
	 * @return true if the parsing was successful
	 */
	public static boolean parse(File file, int annotationType, AnnexTranscription transcription) {
	    // Failures are logged and reported only through the return value; no exception leaves this
	    // method.
	    boolean valid = true;

		try{
			switch (annotationType){
			case EAF_TYPE :
                parseEAF(file, transcription); break;
			case CHAT_TYPE :
                AnnexChatParser.parse(file, transcription); break;
			case SHOEBOX_TYPE :
				if (_typFile != null){
					(new ShoeboxParser(file, _typFile)).parse(transcription);
				}else{
					(new ShoeboxParser(file)).parse(transcription);
				}
				valid = true; break;
			case TEXT_PLAIN_TYPE :
				// Plain text and CSV are decoded by the byte order mark, if any; HTML and XML pass
				// null, which readLines treats as ISO-8859-1.
				parseTextLines( DataUtil.readLines(file, DataUtil .getCharsetName(file)), transcription); break;
			case TEXT_HTML_TYPE :
				// HTML also drops the lines before the body; XML keeps every line and only loses
				// its tags.
				parseTextLines( filterXML( DataUtil.readLines(file, null), true), transcription); break;
			case TEXT_XML_TYPE :
				parseTextLines( filterXML( DataUtil.readLines(file, null), false), transcription); break;
			case TEXT_CSV_TYPE : 
				CSVParser.parseCSV( DataUtil.readLines(file, DataUtil .getCharsetName(file)), transcription); break;
			default :
				valid = false; break;
			}
		} catch (SAXException saxe) {
		    valid = false;
		    _logger.warn("AnnexParser.parse SAXException, skipped file: " + file.getAbsolutePath() + ": " + saxe);
		} catch (IOException ioe) {
		    valid = false;
		    _logger.warn("AnnexParser.parse IOException, skipped file: " + file.getAbsolutePath() + ": " + ioe);
		} catch (RuntimeException e) {
		    valid = false;
		    _logger.error("AnnexParser.parse RuntimeException, skipped file: " + file.getAbsolutePath() + ": " + e, e);
		}

		return valid;
	}


	/**
	 * Parses an EAF file,
	 * instances of the EAF Handler and the parser are created if necessary.
	 * Provides limited support for EAF 2.0 by checking the presence of media descriptors, if the element doesn't exist artificial media elements are added
	 *
	 * @param file a valid EAF file
	 * @param transcription the internal representation
	 *
	 * @throws SAXException any SAX error, contains the message of the underlying exception
	 * @throws IOException any I/O error
	 */
	private static void parseEAF(File file, AnnexTranscription transcription) throws SAXException, IOException{
		// Factory settings apply only when the shared parser is first built; later calls reuse it
		// unchanged.
		if (_eafParser == null){
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            saxFactory.setValidating(false);
            saxFactory.setNamespaceAware(false);

			// External general and parameter entities are neither fetched nor expanded by the
			// shared parser.
			try{
				// no external entities
				saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           		_eafParser = saxFactory.newSAXParser();
            }catch(ParserConfigurationException pce){
            	// Wrapped so callers handle only SAX and I/O failures; parse logs it as a SAX
            	// failure.
            	throw new SAXException("ParserConfigurationException: " + pce);
            }
		}

        AnnexEAFHandler handler = new AnnexEAFHandler(transcription);

        // A SAXParser runs one parse at a time, so calls from different threads wait here; reset
        // clears its state before the next file.
        synchronized (_eafParser) {
			_eafParser.parse(file, handler);
			_eafParser.reset();
		}
		// 'fake' audio media for EAF2.0
		if (transcription.getMediaDescriptors().size() == 0){
			String name = file.getName();
			// Removes the last three characters and keeps the dot, so names with other extension
			// lengths get odd media names.
			name = name.substring(0, name.length() - 3);//strip the eaf extension 
			AnnexMediaDescriptor md = new AnnexMediaDescriptor();
			md.fileName = name + "mpg";
			md.mimeType = "video/x-mpeg1";
			transcription.getMediaDescriptors().add(md);
			md = new AnnexMediaDescriptor();
			md.fileName = name + "wav";
			md.mimeType = "audio/x-wav";
			md.extractedFrom = name + "mpg";
			transcription.getMediaDescriptors().add(md);			
		}
	}

	
	/**
	 * Strips the tags from HTML or XML lines; if stripHead == true,
	 * the lines before the body are dropped as well
	 */
	private static String[] filterXML(String[] lines, boolean stripHead){
		// First pass, only when stripHead is set: blanks every line up to the first one containing
		// "body" in any case. It then blanks again after a line containing "/body", unless a later
		// line contains "body". The caller's array is changed in place.
		boolean inBody = false;
		for(int i = 0; i < lines.length; i++){
			if( !inBody && stripHead){	
				if(lines[i].toLowerCase().indexOf("body") < 0){
					lines[i] = ""; continue;
				}else{// 1st occurrence, strip before
					inBody = true;
				}
			}
			if( inBody && lines[i].toLowerCase().indexOf("/body") >= 0){
				inBody = false;// take this line in but break after
			}
		}
		// Second pass: "a<b>c" becomes "ac". Tag state restarts on each line, and lines left empty
		// are dropped, so line numbers shift.
		ArrayList filteredLines = new ArrayList();
		for(int i = 0; i < lines.length; i++){
			String line = lines[i];
			StringBuilder filteredLine = new StringBuilder();
			boolean inTag = false;
			for(int j = 0; j < line.length(); j++){
				char c = line.charAt(j);
				if(c == '<'){ inTag = true; }else 
				if(!inTag){
					filteredLine.append(c);
				}
				if( c == '>'){ inTag = false; }
			}
			if(filteredLine.length() > 0){
				filteredLines.add(filteredLine.toString());
			}
		}
		String[] result = new String[filteredLines.size()];
		for(int i = 0; i < filteredLines.size(); i++){
			result[i] = (String)filteredLines.get(i);
		}
		return result;
	}
	
	
	/**
	 * Puts all line matches of the split delimiters into a general tier of the transcription
	 */
	private static void parseTextLines(String[] lines, AnnexTranscription transcription){
		// Every call adds exactly one tier, even when no token is found.
		AnnexTier tier = new AnnexTier("text", "text");
		tier.participant = "unknown";
		tier.hasVirtualTime = true;
		long fakeTime = 0L;
		// Splits on runs of whitespace and . , ; ? : ! characters.
		Pattern textSplitPattern = Pattern.compile("[\\s\\!\\.\\,\\;\\?\\:]+");
		for(int i = 0; i < lines.length; i++){
			String line = lines[i].trim();
			if(line.length() == 0){//skip empty lines
				continue;
			}
			String[] tokens = textSplitPattern.split(line);
			for(int j = 0; j < tokens.length; j++){
				String token = tokens[j];
				if(token.length() == 0){//skip empty tokens
					continue;
				}
				// Tokens get back-to-back virtual slots of 300 units, and the id is line
				// index/token index. For example, "Hi, you." as the first line gives "Hi" [0,300]
				// id "0/0" and "you" [300,600] id "0/1".
				AnnexAnnotation annotation = new AnnexAnnotation(token, fakeTime, fakeTime+300, false, "" + i + "/" + j);
				tier.annotations.add(annotation);
				fakeTime = annotation.endTime;
			}
		}
		transcription.getTiers().add(tier);
	}
	
	/**
	 * Parses the remote file and constructs the internal data structure of an AnnexTranscription.
	 *
	 * @param url a valid locator
	 * @param annotationType the file representing the annotations <code>AnnexParser.EAF_TYPE</code> or <code>CHAT_TYPE</code>
	 * @param transcription the newly created transcription
	 *
	 * @return true if the parsing was successful
	 */
	public static boolean parse(URL url, int annotationType, AnnexTranscription transcription) {
	    boolean valid = true;

		try{
            // The stream is opened before the type is checked.
            InputSource inputSource = new InputSource(url.openStream());
			String uri = url.toString();
			// The system id is the URL's directory with a trailing slash, so ".../dir/a.eaf" gives
			// ".../dir/". Relative references in the document resolve against it.
			int lastSlash = uri.lastIndexOf("/");
			if(lastSlash >= 0){
				uri = uri.substring(0, lastSlash);
			}
			inputSource.setSystemId(uri+"/");

			switch (annotationType){
			case EAF_TYPE :
                parseEAF(inputSource, transcription); break;
			case CHAT_TYPE :
                // The CHAT parser receives the URL itself, not the stream opened above.
                AnnexChatParser.parse(url, transcription); break;
			// Remote Shoebox input has no case and falls to the default, returning false.
			case TEXT_PLAIN_TYPE :
				parseTextLines( DataUtil.readLines(inputSource, DataUtil .getCharsetName(inputSource)), transcription); break;
			case TEXT_HTML_TYPE :
				parseTextLines( filterXML( DataUtil.readLines(inputSource, null), true), transcription); break;
			case TEXT_XML_TYPE :
				parseTextLines( filterXML( DataUtil.readLines(inputSource, null), false), transcription); break;
			case TEXT_CSV_TYPE : 
				CSVParser.parseCSV( DataUtil.readLines(inputSource, DataUtil .getCharsetName(inputSource)), transcription); break;
			default :
				valid = false; break;
			}
		}catch(Exception e){
		    valid = false;
		    _logger.error("AnnexParser.parse Exception in stream: " + url.toString() + ": " + e, e);
		}
		return valid;
	}


	/**
	 * Parses an EAF file from a URL,
	 * instances of the EAF Handler and the parser are created if necessary.
	 *
	 * @param inputSource a valid EAF stream
	 * @param transcription the internal representation
	 *
	 * @throws SAXException any SAX error, contains the message of the underlying exception
	 * @throws IOException any I/O error
	 */
	private static void parseEAF(InputSource inputSource, AnnexTranscription transcription) throws SAXException, IOException{
		// Unlike the File overload, no default media descriptors are added, since no file name is
		// available.
		if (_eafParser == null){
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            saxFactory.setValidating(false);
            saxFactory.setNamespaceAware(false);

			try{
				// no external entities
				saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           		_eafParser = saxFactory.newSAXParser();
            }catch(ParserConfigurationException pce){
            	throw new SAXException("ParserConfigurationException: " + pce);
            }
		}

        AnnexEAFHandler handler = new AnnexEAFHandler(transcription);

        synchronized (_eafParser) {
			_eafParser.parse(inputSource, handler);
			_eafParser.reset();
        }
	}
}
