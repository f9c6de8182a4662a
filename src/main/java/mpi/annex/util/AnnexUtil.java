/*
 * Gives static access to the corpus structure database for access checks, node URLs and file
 * paths, node names and formats, and media files that sit next to a node. The connection is opened
 * lazily, so setCorpusDB must be called first: the stored URL, user and password are read on the
 * first getCorpusStructureDB or getArchiveObjectsDB call. One CorpusStructureDBImpl serves as both
 * csdb and aodb. closeCorpusStructureDBImpl drops it, so the next getter reconnects.
 */
package mpi.annex.util;

import java.net.URL;
import java.util.ArrayList;

import mpi.annex.data.AnnexParser;
import mpi.corpusstructure.AccessInfo;
import mpi.corpusstructure.ArchiveAccessContext;
import mpi.corpusstructure.ArchiveObjectsDB;
import mpi.corpusstructure.CorpusStructureDB;
import mpi.corpusstructure.CorpusStructureDBImpl;
import mpi.corpusstructure.StreamingPreparation;
import mpi.corpusstructure.UnknownNodeException;

import org.apache.log4j.Logger;

/*
 * AnnexUtil
 * Static access to the corpus structure database: access rights, locations,
 * names and types of archive nodes.
 */
public class AnnexUtil {

	private static Logger logger = Logger.getLogger("ANNEX.Util");

	/**
	 * Read only when the connection or a StreamingPreparation is created, so changing them later
	 * does not affect an already open connection.
	 */
	private static String _corpusDbURL;
	private static String _corpusDbUser;
	private static String _corpusDbPassword;

	private static CorpusStructureDB csdb;
	private static ArchiveObjectsDB aodb;


	public static void setCorpusDB(String jdbc, String user, String pass) {
		_corpusDbURL = jdbc;
		_corpusDbUser = user;
		_corpusDbPassword = pass;
	}

	/**
	 * Builds a new StreamingPreparation on each call from the stored credentials.
	 */
	public static StreamingPreparation getStreamingPreparation(String anonymizerHost, int anonymizerPort) {
		return new StreamingPreparation(_corpusDbURL, _corpusDbUser, _corpusDbPassword, anonymizerHost, anonymizerPort);
	}


	/**
	 * Looks up the node's access info before normalizing the user name, and logs every denial with
	 * the user and node.
	 */
	public static boolean hasAccessTo(String user, String nodeId) {
		AccessInfo ai = getArchiveObjectsDB().getObjectAccessInfo(nodeId);
		boolean b;
		// missing or anonymous users are checked as "everybody"
		if (user == null || "anonymous".equals(user) || user.trim().length() == 0) {
			user = "everybody";
		}
		b = ai.hasReadAccess(user);
		if (!b) {
			logger.warn("hasAccessTo: false for: " + user + " ai: " + ai + " in: " + nodeId);
		}
		return b;
	}

	public static URL getURLFor(String nodeId) {
		return getArchiveObjectsDB().getObjectURL(nodeId, 3).toURL();
	}

	public static String getFilePathFor(String nodeId) {
		return nodeId == null ? null : getArchiveObjectsDB().getObjectURL(nodeId, ArchiveAccessContext.getFileUrlContext()).getPath();
	}

	public static ArrayList getPossibleMediaFor(String nodeId) {
		ArrayList media = new ArrayList();
		// Nodes with an unrecognized format get an empty list without any parent lookup.
		if (getTypeFor(nodeId) == AnnexParser.UNKNOWN_TYPE) {
			return media;
		}
		try {
			String [] parentNodeIds = getCorpusStructureDB().getParentNodes(nodeId);
			if (parentNodeIds == null) {
				return media;
			}
			// Only the first parent is searched, and the names, not the ids, of its descendants
			// are returned.
			String [] mediaNodeIds = getCorpusStructureDB().getDescendants(parentNodeIds[0], 16, (String) null);
			for (int i = 0; i < mediaNodeIds.length; i++) {
				media.add(getCorpusStructureDB().getNode(mediaNodeIds[i]).getName());
			}
		} catch (UnknownNodeException une) {
			// On an unknown node, the names collected before the failure are still returned.
			logger.error("getPossibleMediaFor: UnknownNodeException: " + une, une);
		}
		return media;

	}



	/**
	 * Maps the node format to an AnnexParser type; shoebox and toolbox text share SHOEBOX_TYPE, and
	 * UNKNOWN_TYPE means null or unrecognized.
	 */
	public static int getTypeFor(String nodeId) {
		if (nodeId == null) {
			return AnnexParser.UNKNOWN_TYPE;
		}
		String format = getCorpusStructureDB().getNode(nodeId).getFormat();

		if (format.equals("text/x-eaf+xml")) {
			return AnnexParser.EAF_TYPE;
		}
		if (format.equals("text/x-chat")) {
			return AnnexParser.CHAT_TYPE;
		}
		if (format.equals("text/x-shoebox-text")) {
			return AnnexParser.SHOEBOX_TYPE;
		}
		// The expression yields "text/x-toolbox-text".
		if (format.equals("text/x-shoebox-text".replaceFirst("shoe", "tool"))) {
			return AnnexParser.SHOEBOX_TYPE;
		}
		if (format.equals("text/plain")) {
			return AnnexParser.TEXT_PLAIN_TYPE;
		}
		if (format.equals("text/xml")) {
			return AnnexParser.TEXT_XML_TYPE;
		}
		if (format.equals("text/html")) {
			return AnnexParser.TEXT_HTML_TYPE;
		}
		if (format.equals("text/csv")) {
			return AnnexParser.TEXT_CSV_TYPE;
		}
		return AnnexParser.UNKNOWN_TYPE;
	}

	public static String getNameFor(String nodeId) {
		if (nodeId == null) {
			return null;
		}
		try {
			return getCorpusStructureDB().getNode(nodeId).getName();
		} catch (UnknownNodeException une) {
			logger.error("getNameFor: UnknownNodeException: " + une, une);
			// Returns this placeholder instead of throwing, so callers always get a name for a
			// non-null id.
			return "UNKNOWN";
		}
	}

	public static String getNamePathFor(String nodeId) {
		return nodeId == null ? null : getCorpusStructureDB().getNamePath(nodeId);
	}	

	private static void initCorpusStructureDBImpl() {
		// Returns early only when both are set; if only one were set, a new impl would replace
		// both.
		if (csdb != null && aodb != null) {
			return;
		}
		CorpusStructureDBImpl csdbimpl = new CorpusStructureDBImpl(_corpusDbURL, false, _corpusDbUser, _corpusDbPassword);
		csdb = csdbimpl;
		aodb = csdbimpl;
	}

	public static CorpusStructureDB getCorpusStructureDB() {
		if (csdb == null) {
			initCorpusStructureDBImpl();
		}
		return csdb;
	}

	public static ArchiveObjectsDB getArchiveObjectsDB() {
		if (aodb == null) {
			initCorpusStructureDBImpl();
		}
		return aodb;

	}

	/**
	 * Closes through both references, which point to the same object after init, and nulls them so
	 * the next getter reconnects.
	 */
	public static void closeCorpusStructureDBImpl() {
		if (csdb != null) {
			csdb.close();
			csdb = null;
		}
		if (aodb != null) {
			aodb.close();
			aodb = null;
		}
	}

}
