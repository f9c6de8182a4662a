// Stand-in for the archive's corpus-structure library.
package mpi.corpusstructure;

/**
 * Thrown for a node id the corpus structure database does not know.
 */
public class UnknownNodeException extends RuntimeException {
	public UnknownNodeException(String nodeId) {
		super("unknown node: " + nodeId);
	}
}
