/*
 * Holds one parsed annotation file. Each constructor records the node id and type and hands the
 * object to AnnexParser, which fills its tier and media descriptor lists; the constructor then
 * keeps whether parsing succeeded. The getters return these lists directly, so callers see and
 * change the same objects.
 */
package mpi.annex.data;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The internal representation of one annotation file: its tiers and media descriptors,
 * filled by <code>AnnexParser</code> when the transcription is created.
 */
public class AnnexTranscription implements Serializable {
	private static Logger _logger = Logger.getLogger(AnnexTranscription.class.getName());

	private final String nodeId;
	private final int type;
	private ArrayList tiers = new ArrayList();
	private ArrayList mediaDescriptors = new ArrayList();
	private String info;
	private boolean valid;

	/**
	 * Parses the file as a transcription of the given type.
	 *
	 * @param nodeId the id of the transcription's node
	 * @param type one of the <code>AnnexParser</code> types
	 * @param file the annotation file
	 */
	public AnnexTranscription(String nodeId, int type, File file) {
		this.nodeId = nodeId;
		this.type = type;
		// The parser fills tiers and mediaDescriptors through the getters before this call
		// returns, so log reports the parsed counts.
		valid = AnnexParser.parse(file, type, this);
		log(file.getPath());
	}

	/**
	 * Parses a Shoebox file whose tiers are described by a .typ or .mkr file.
	 */
	public AnnexTranscription(String nodeId, File file, File typFile) {
		this.nodeId = nodeId;
		this.type = AnnexParser.SHOEBOX_TYPE;
		// The .typ file goes into a static parser setting, which is reset in finally so that a
		// later parse of another file never picks it up, even when this parse throws.
		AnnexParser.setTypFile(typFile);
		try {
			valid = AnnexParser.parse(file, type, this);
		} finally {
			AnnexParser.setTypFile(null);
		}
		log(file.getPath());
	}

	/**
	 * Parses a remote file as a transcription of the given type.
	 */
	public AnnexTranscription(String nodeId, int type, URL url) {
		this.nodeId = nodeId;
		this.type = type;
		valid = AnnexParser.parse(url, type, this);
		log(url.toString());
	}

	private void log(String source) {
		if (valid) {
			_logger.info("Parsed " + source + ": " + tiers.size() + " tiers, " + mediaDescriptors.size() + " media descriptors");
		} else {
			_logger.warn("Could not parse " + source);
		}
	}

	public boolean isValid() {
		return valid;
	}

	public ArrayList getTiers() {
		return tiers;
	}

	public ArrayList getMediaDescriptors() {
		return mediaDescriptors;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getType() {
		return type;
	}

	public String getNodeId() {
		return nodeId;
	}
}
