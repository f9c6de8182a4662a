package mpi.annex.data;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/**
 * This class is for a character stream reader, which reads a InputStream, which may dynamically change encoding.
 * In the beginning the stream is scanned to check for correct UTF-8 on fields, to guess the charset.
 * After that, this class tries to get the right encoding while reading the file. 
 * It supports lines with max 2048 chars and it reads 1024 bytes on each load for checking the EOF.
 */
public class FlexEncReader extends Reader{
        private static Logger _logger = Logger.getLogger(FlexEncReader .class.getName());
	/**
	 * Internal end-of-stream signal, not java.io.EOFException; readLine turns it into null.
	 */
	private class EOFException extends Exception{}

	//constants
	protected final static int BUFFER_SIZE = 1024;
	/**
	 * Largest tag or content chunk in bytes, including its terminating byte; longer chunks throw
	 * an IOException.
	 */
	protected final static int SUBBUFFER_SIZE = 2*1024;
        public final static boolean DEBUG = false;
        public final static byte SPACE_CHAR = ' ';
        public final static byte BACKSLASH_CHAR = '\\';
        public final static byte LF_CHAR = '\n';
        public final static byte CR_CHAR = '\r';

	private byte[] buffer;
	private int position;
	private int bytesInBuffer;
	private InputStream in;
	private String currentCharset;
	private Hashtable<String, String> encodings;
        private boolean windowsLineDelim;
        private JTextArea textAreaGUI;

	/**
	 * Contructor for a non-file based stream.
	 * @param in the stream to wrap
	 * @param encodings a lookup table of charset names for the stream
	 */
	public FlexEncReader(InputStream in, Hashtable<String, String> encodings){
		this.in = in;
		this.encodings = encodings;
        if(this.encodings == null){
            this.encodings = new Hashtable<String, String>();
        }
        // No prescan here: every tag missing from the table reads as ISO-8859-1.
        buffer = new byte[BUFFER_SIZE];
		currentCharset = "ISO-8859-1";
        this.windowsLineDelim = false;
	}


	/**
	 * Contructor for a File based stream
	 * @param infile the File to read
	 */
        public FlexEncReader(File infile) throws IOException, FileNotFoundException {
		//prescan the stream and map encodings to tags
		in = new FileInputStream(infile);
		// Set before guessUTF8 because the prescan reads through nextByte, using this buffer and
		// stream.
		buffer = new byte[BUFFER_SIZE];
		try{
			encodings = guessUTF8(infile);
			in.close();
                } catch (IOException e) {
                    _logger.error("IOException in guessUTF8: " + e + " for: " + infile);
                    encodings = new Hashtable<String, String>();
                    in.close();
                    throw e;
		}
		//reset the stream
		position = 0;
		// The prescan consumed the stream, so the counters are reset and the file is reopened to
		// start again at byte 0.
		bytesInBuffer = 0;
		in = new FileInputStream(infile);
		// the lines before the first tag read as the prescan found them, under the empty tag
		currentCharset = encodings.containsKey("") ? encodings.get("") : "ISO-8859-1";
        this.windowsLineDelim = false;
	}

	/**
	 * Returns the next byte, refilling the buffer from the stream when it is used up.
	 */
	private byte nextByte() throws FlexEncReader.EOFException, IOException{
		// bytesInBuffer holds the count from the last read, which may be below BUFFER_SIZE; a read
		// of -1 at the end of the stream leads to the exception.
		if(position == bytesInBuffer){
			// fill buffer
			bytesInBuffer = in.read(buffer);
			position = 0;
		}
		if(bytesInBuffer > 0){
			return buffer[position++];
		}
		throw new FlexEncReader.EOFException();
	}


	/**
	 * Returns the next byte inside a tag or content chunk; at the end of the stream a line feed,
	 * so a last line without a line break ends there.
	 */
	private byte nextByteInChunk() throws IOException{
		try{
			return nextByte();
		}catch(FlexEncReader.EOFException e){
			return LF_CHAR;
		}
	}


	/**
	 * Not supported, use readLine instead.
	 */
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		throw new RuntimeException("not implemented. use readLine"); 
	}


	/**
	 * returns either part of a row (content) or an encoding tag.
	 */
	public String readTagOrContent(String charsetName) throws FlexEncReader.EOFException, IOException{
		// A tag starts with a backslash and ends at a space or line break; content ends only at a
		// line break. The returned text keeps that final byte. A lone line-break byte is returned
		// by itself.
		byte[] subbuffer = new byte[SUBBUFFER_SIZE];
		int pos = 0;
		boolean tag = false;
		subbuffer[0] = nextByte();
        if(subbuffer[0] == BACKSLASH_CHAR){
            tag = true; // encoding tag
        }else if(subbuffer[0] == LF_CHAR || subbuffer[0] == CR_CHAR){
        	return new String(subbuffer, 0, 1, charsetName);
        }
		do{
			if(++pos >= SUBBUFFER_SIZE){
				throw new IOException("this implementation supports lines of max length "+SUBBUFFER_SIZE);
			}
			subbuffer[pos] = nextByteInChunk();
		}while( (!tag || subbuffer[pos] != SPACE_CHAR) && subbuffer[pos] != LF_CHAR && subbuffer[pos] != CR_CHAR);
		String result = null;
		if(tag){
			// Tags are decoded one byte per char, so their names match table keys byte for byte.
			result = new String(subbuffer, 0, pos+1, "ISO-8859-1");
		}else{
			result = new String(subbuffer, 0, pos+1, charsetName);
		}
		return result;
	}


	/**
	 * returns either part of a row (content) or an encoding tag.
	 */
	public int readTagOrContent(byte[] subbuffer) throws FlexEncReader.EOFException, IOException{
		// Returns the index of the final byte, or 1 for a lone line break; subbuffer must hold
		// SUBBUFFER_SIZE bytes.
		int pos = 0;
		boolean tag = false;
		subbuffer[0] = nextByte();
                if(subbuffer[0] == BACKSLASH_CHAR){
                    tag = true; // encoding tag
                } else if(subbuffer[0] == LF_CHAR || subbuffer[0] == CR_CHAR){
                    return 1;
                }
		do{
			if(++pos >= SUBBUFFER_SIZE){
				throw new IOException("this implementation supports lines of max length "+SUBBUFFER_SIZE);
			}
			subbuffer[pos] = nextByteInChunk();
		}while( (!tag || subbuffer[pos] != SPACE_CHAR) && subbuffer[pos] != LF_CHAR && subbuffer[pos] != CR_CHAR);
		return pos;
	}

	/**
	 * Reads a line of the stream, by assuming the current charset and determining the line ending.
	 * An encoding tag switches the current charset for the content that follows it.
	 */
	public String readLine() throws IOException{
		String result = null;
		try{
			result = readTagOrContent(currentCharset);
		}catch(FlexEncReader.EOFException e){
			return result;
		}
		if(result.startsWith("\\")){
			// encoding tag
            currentCharset = encodings.get(result.substring(1, result.length()-1));
            if(currentCharset == null){
				currentCharset = "ISO-8859-1";
            }
            if(result.charAt(result.length()-1) != LF_CHAR && result.charAt(result.length()-1) != CR_CHAR){
            	// was last word
		            try{
				result += readTagOrContent(currentCharset);
		    } catch(FlexEncReader.EOFException e){
				return result;
		    }
            }
		}
		// The \n after a \r-ended line is skipped, so \r\n gives one line, not an extra empty one.
		if(result.equals("\n") && windowsLineDelim){
		    windowsLineDelim = false;
		    return readLine();
		}

		windowsLineDelim = result.endsWith("\r");
		
		return result.substring(0, result.length()-1);
	}



	/**
	 * Checks all field entries of the stream-file for UTF-8 correctness or presence of invalid bytes.
	 * Makes use of encoding tags, if applicable.
	 */

	private Hashtable<String, String> guessUTF8(File infile) throws IOException{
		CountHash multibytes = new CountHash();// for fields
		CountHash errors = new CountHash();
		TreeSet<String> tags = new TreeSet<String>();
		byte[] subbuffer = new byte[SUBBUFFER_SIZE];
		int pos = 0;
		String tag = "";
		try{
			while(true){
				//unlimited read
				pos = readTagOrContent(subbuffer);
                if(subbuffer[0] == BACKSLASH_CHAR){
                    tag = new String(subbuffer, 1, pos-1, "ISO-8859-1");
                    continue;
                }
				// A result of -1 counts as an error for the tag; a positive result adds to its
				// multibyte count.
				int guess = UTF8Validator.validateUTF8(subbuffer, pos, false);
				tags.add(tag);
				if(guess == -1){
					errors.put(tag, 1);
				}else if(guess > 0){
					multibytes.put(tag, guess);
				}
			}
		}catch(FlexEncReader.EOFException ee){
				Hashtable result = new Hashtable<String, String>();
				Hashtable ascii = new Hashtable<String, String>();
				Iterator<String> i = tags.iterator();
				while(i.hasNext()){
					String t = i.next();
					// Only tags with multibyte content and no errors map to UTF-8. ASCII-only and
					// mixed tags get no entry and read as ISO-8859-1; the ascii table is only
					// logged.
					if(multibytes.getCount(t) == 0){
						if(errors.getCount(t) == 0){
							ascii.put(t, "ASCII");
						}
					}else if(errors.getCount(t) == 0){
							result.put(t, "UTF-8");
					}else{
						_logger.warn("Mixed UTF-8 / Latin? Tag: " + t + " Multi: " + multibytes.getCount(t) + " Badmulti: " + errors.getCount(t) + " for: " + infile); 
					}
				}
                _logger.debug("Encodings: " + (ascii.isEmpty() ? "" : " ASCII: " + ascii.keySet())
                                            + (multibytes.isEmpty() ? "" : " multibytes: " + multibytes)
                                            + (errors.isEmpty() ? "" : " extended: " + errors)
                                            + (result.isEmpty() ? "" : " UTF-8: " + result.keySet())
                                            + " for: " + infile);
			return result;
	    }
	}

	/**
	 * Closes the underlying stream.
	 */
	@Override
	public void close() throws IOException {
		in.close();
	}
	/**
	 * This can be used for viewing the reader output in a GUI window
	 */
	public void buildGUI(){
		JFrame f = new JFrame();
		textAreaGUI = new JTextArea();
		textAreaGUI.setFont(new java.awt.Font("DejaVu Sans", Font.PLAIN, 12));
		f.getContentPane().add(new JScrollPane(textAreaGUI));
		f.pack();
		f.setVisible(true);
	}
	private void test(){
		buildGUI();
		String line = null;
		try{
			while((line = readLine()) != null){
				_logger.debug("[LINE] " + line);
				textAreaGUI.append(line + "\n");
			}
			// sized to the lines read
			javax.swing.SwingUtilities.getWindowAncestor(textAreaGUI).pack();
		}catch(IOException e){
			_logger.error("IOException in test: " + e);
		}
	}
        public static void main(String[] args){
                Hashtable test = new Hashtable<String, String>();
                test.put("iso", "ISO-8859-1");
                test.put("uni", "UTF-8");
		try{
			// Uses the stream constructor with a fixed tag table, so no prescan takes place;
			// args[0] must name the file.
			FlexEncReader instance = new FlexEncReader(new FileInputStream(args[0]), test);
                    instance.test();
		} catch (FileNotFoundException e) {
                    _logger.error("File not found: " + args[0]);
		}
        }
}
