// Stand-in for the archive's corpus-structure library.
package mpi.corpusstructure;

/**
 * The tree of archive nodes: names, formats, parents and descendants.
 */
public interface CorpusStructureDB {
	public Node getNode(String nodeId);

	/** @return the ids of the parents, null for a node without parents */
	public String[] getParentNodes(String nodeId);

	/** @return the ids of the descendants of the given type; a null format matches any */
	public String[] getDescendants(String nodeId, int type, String format);

	/** @return the names from the root down to the node, joined by "/" */
	public String getNamePath(String nodeId);

	public void close();
}
