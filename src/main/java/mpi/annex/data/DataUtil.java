package mpi.annex.data;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * Class containing some common data related utility methods.
 *
 */
public class DataUtil {
    private static Logger _logger = Logger.getLogger(DataUtil.class.getName());

	/**
	 * Returns a list of unique eaf files found in the set of directories and paths.
	 * Each expanded or included path will be added only once.
	 *
	 * @param dirsAndPaths a list of directories and paths
	 * @return the list of eaf files
	 */
	public static ArrayList getUniqueEAFFilesIn(ArrayList dirsAndPaths) {
		// Only existing directories go to dirs; everything else, including missing paths, goes to
		// paths and is filtered there.
		ArrayList dirs = new ArrayList();
		ArrayList paths = new ArrayList();

		for (int i = 0; i < dirsAndPaths.size(); i++) {
			File f = new File((String)dirsAndPaths.get(i));

			if (f.isDirectory()) {
				dirs.add(dirsAndPaths.get(i));
			} else {
				paths.add(dirsAndPaths.get(i));
			}
		}

		return getUniqueEAFFilesIn(dirs, paths);
	}


	/**
	 * Returns a list of unique eaf files found in the lists of directories and eaf files.
	 * A sorted list of unique File objects is created from the lists of directories and files.
	 *
	 * @param dirs a list of directories to read
	 * @param paths a list of .eaf file paths to add
	 *
	 * @return the list of eaf files
	 */
	public static ArrayList getUniqueEAFFilesIn(ArrayList dirs, ArrayList paths) {
		// A TreeSet of File sorts by abstract path name and merges equal path names. The same file
		// reached through two different path strings stays twice.
		TreeSet sortedUniqueFiles = new TreeSet();

		for (int i = 0; i < dirs.size(); i++) {
			File dir = new File((String)dirs.get(i));

			// Missing or unreadable directories are skipped without notice.
			if (dir.exists() && dir.isDirectory() && dir.canRead()) {
				sortedUniqueFiles.addAll(getAllEafFilesUnder(dir));
			}
		}

		for (int i = 0; i < paths.size(); i++) {
			String path = (String)paths.get(i);

			// The suffix test ignores case; non-.eaf paths are ignored.
			if (path.toLowerCase().endsWith(".eaf")) {
				File file = new File(path);

				if (file.exists() && file.canRead()) {
					sortedUniqueFiles.add(file);
				}
			}
		}

		ArrayList result = new ArrayList();
		result.addAll(sortedUniqueFiles);

		return result;
	}


	/**
	 * Returns a list of eaf files found under directory.
	 *
	 * @param directory the directory to read
	 *
	 * @return the list of eaf files
	 */
	public static ArrayList getAllEafFilesUnder(File directory) {
		ArrayList eafFiles = new ArrayList();
		// Recurses into every readable subdirectory. The order follows listFiles and is not sorted
		// here.
		File[] filesAndDirs = directory.listFiles();
		File fileOrDir;

		for (int i = 0; i < filesAndDirs.length; i++) {
			fileOrDir = filesAndDirs[i];

			if (fileOrDir.isFile() && fileOrDir.canRead()) {
				if (fileOrDir.getName().toLowerCase().endsWith(".eaf")) {
					eafFiles.add(fileOrDir);
				}
			} else if (fileOrDir.isDirectory() && fileOrDir.canRead()) {
				eafFiles.addAll(getAllEafFilesUnder(fileOrDir));
			}
		}

		return eafFiles;
	}


	/**
	 * Checks whether the file contains a UTF-8 or UTF-16 Byte Order Marker (0xEF, 0xBB, 0xBF), (0xFE, 0xFF) or (0xFF, 0xFE)
	 *
	 * @param file a valid file
	 *
	 * @return the encoding or if not recognized ISO-8859-1
	 */
	public static String getCharsetName(File file) {
        try {
            FileInputStream stream = new FileInputStream(file);
            // Reading may return fewer than three bytes; unread positions stay zero and match no
            // mark.
            byte[] buf = new byte[3];
            stream.read(buf);
            stream.close();

            return getCharsetName(buf);
        } catch (IOException e) {
            _logger.error("getCharsetName: IOException: " + e + " for: " + file);
        }
        return "ISO-8859-1";
	}


	/**
	 * Checks whether the inputSource contains a UTF-8 or UTF-16 Byte Order Marker (0xEF, 0xBB, 0xBF), (0xFE, 0xFF) or (0xFF, 0xFE)
	 *
	 * @param inputSource a valid input stream
	 *
	 * @return the encoding or if not recognized ISO-8859-1
	 */
	public static String getCharsetName(InputSource inputSource) {
        try {
            // The stream is read ahead and reset, so the content can still be read from the start.
            InputStream stream = new BufferedInputStream(inputSource.getByteStream());
            stream.mark(3);
            byte[] buf = new byte[3];
            stream.read(buf);
            stream.reset();
            inputSource.setByteStream(stream);

            return getCharsetName(buf);
        } catch (IOException e) {
            _logger.error("getCharsetName: IOException: " + e + " for: " + inputSource);
        }
        return "ISO-8859-1";
	}

	/**
	 * Checks whether the bytes contain a UTF-8 or UTF-16 Byte Order Marker (0xEF, 0xBB, 0xBF), (0xFE, 0xFF) or (0xFF, 0xFE)
	 *
	 * @param firstBytes at least the first three bytes of the content
	 *
	 * @return the encoding or if not recognized ISO-8859-1
	 */
	public static String getCharsetName(byte[] firstBytes) {
        // firstBytes must hold at least three elements. The mark stays in the data, so text
        // decoded with the returned charset starts with U+FEFF.
        if (((firstBytes[0] & 0xFF) == 0xEF) &&
            ((firstBytes[1] & 0xFF) == 0xBB) &&
            ((firstBytes[2] & 0xFF) == 0xBF)) {
        	return "UTF-8";
        }
        else if (((firstBytes[0] & 0xFF) == 0xFE) &&
    		((firstBytes[1] & 0xFF) == 0xFF)) {
    		return "UTF-16BE";
        }
        else if (((firstBytes[0] & 0xFF) == 0xFF) &&
    		((firstBytes[1] & 0xFF) == 0xFE)) {
    		return "UTF-16LE";
        }
        return "ISO-8859-1";
	}

    /**
     * Reads text line by line from the specified File. If a charSetName is provided it is assumed to identify a supported Charset.
     * The bytes are decoded to Unicode according the provided Charset and lines are stored.
     *
     * @param file the File to read
	 * @param charSetName either null, then ISO-8859-1, or a Charset name
     * @return the individual lines
     */
    public static String[] readLines(File file, String charSetName) throws IOException {
        // A null file yields one empty line, not an empty array.
        String[] lines = new String[1];
        lines[0] = ""; // initialize to at least 1 empty line
        if(file == null){
        	return lines;
        }
        Charset charset = Charset.forName("ISO-8859-1");
        if (charSetName != null){
        	charset = Charset.forName(charSetName);
        }
        FileInputStream fis = new FileInputStream(file);
        FileChannel fc = fis.getChannel(); // Get a channel for that stream
        int size = (int)fc.size();
       	// turn it into a byte buffer assuming the whole file fits in memory and it is complete and valid
       	MappedByteBuffer byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, size); 
       	// A new decoder reports malformed input, so invalid bytes for a UTF charset throw an
       	// IOException; ISO-8859-1 accepts every byte.
       	CharsetDecoder decoder = charset.newDecoder();
       	CharBuffer charBuffer = decoder.decode(byteBuffer);
 		String txt =  charBuffer.toString();
 		// String.split drops trailing empty strings and a lone \r is not a break: "a\r\nb\n\n"
 		// gives ["a", "b"]. An empty file gives [""].
 		lines = txt.split( "\r?\n" ); // windows style is \r\n, unix style \n is allowed too
		fc.close();
		fis.close();
        return lines;
    }
    
    
    /**
     * Reads text line by line from the byte stream of the specified InputSource. 
     * If an encoding is provided it is set as the encoding of the InputSource.
     *
     * @param inputSource the InputSource to read from
	 * @param charSetName optional encoding to set on the InputSource
     * @return the individual lines
     */
    public static String[] readLines(InputSource inputSource, String charSetName) throws IOException {
        if (charSetName != null){
        	inputSource.setEncoding(charSetName);
        }
        ArrayList lines = new ArrayList();
 
        InputStream inStream = inputSource.getByteStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, charSetName != null ? charSetName : "ISO-8859-1"));
 
        // Lines end at \n, \r or \r\n. Unlike the File overload, an empty stream yields an empty
        // array.
        String line = reader.readLine();
        while (line != null) {
            lines.add(line);
            line = reader.readLine();
        }
        // convert to String[]
        String[] lineArray = new String[lines.size()];
        for(int i = 0; i < lines.size(); i++){
        	lineArray[i] = (String)lines.get(i);
        }
        return lineArray;
    }

    /**
     * Read the file and look for identifying elements or strings.
     *
     * @param file a possibly valid file
     *
     * @return the type of the file
     */
    public static int getAnnotationType(File file) {
        int type = AnnexParser.UNKNOWN_TYPE;
        String[] lines = null;
		try {
			// ISO-8859-1 decodes any bytes, so only I/O failures end in UNKNOWN_TYPE.
			lines = readLines(file, null);
		} catch (IOException e) {
			_logger.debug("getCharsetName: IOException: " + e + " for: " + file);
			return type;
		}

        String line1 = null;
        String line2 = null;

        if (lines.length > 0) {
            line1 = lines[0];
        }
        if (lines.length > 1) {
            line2 = lines[1];
        }

        int eaf1 = -1;
        int shb1 = -1;
        int cht1 = -1;

        // Only the first two lines are checked, and EAF wins over Shoebox, which wins over CHAT.
        // The second line needs no "<", to allow an XML declaration first.
        if (line1 != null) {
            eaf1 = line1.indexOf("<ANNOTATION_DOCUMENT");
            shb1 = line1.indexOf("\\_sh");
            cht1 = line1.indexOf("@Begin");
        }

        int eaf2 = -1;
        int shb2 = -1;
        int cht2 = -1;

        if (line2 != null) {
            eaf2 = line2.indexOf("ANNOTATION_DOCUMENT");
            shb2 = line2.indexOf("\\_sh");
            cht2 = line2.indexOf("@Begin");
        }

        if ((eaf1 >= 0) || (eaf2 >= 0)) {
            type = AnnexParser.EAF_TYPE;
        } else if ((shb1 >= 0) || (shb2 >= 0)) {
            type = AnnexParser.SHOEBOX_TYPE;
        } else if ((cht1 >= 0) || (cht2 >= 0)) {
            type = AnnexParser.CHAT_TYPE;
        }

        return type;
    }

    /**
     * Convert the suffix of the filename to a media-type.
     *
     * @param filename a non-null filename
     *
     * @return the type of media
     */
    public static String getMediaTypeFromName(String filename){
        // Suffixes are case-sensitive, so ".MPG" gives "Unknown"; the result is never null.
        if(filename.endsWith(".wav")){
            return "audio/x-wav";
        }else
        if(filename.endsWith(".mpg")){
            return "video/x-mpeg1";
        }else
        if(filename.endsWith(".mov")){
        	_logger.debug("DataUtil.getMediaTypeFromName: QuickTime: " + filename);
            return "video/quicktime";
        }else
        if(filename.endsWith(".mpeg")){
            return "video/x-mpeg2";
        } else 
        if (filename.endsWith(".m4a") || filename.endsWith(".mp4")) {
        	_logger.info("DataUtil.getMediaTypeFromName: MPEG4: " + filename);
        	return filename.endsWith(".m4a") ? "audio/mp4" : "video/mp4";
        }
        else{
        	_logger.warn("No mimetype known for: " + filename);
        	return "Unknown";
        }
    }
}
