// Stand-in for the archive's corpus-structure library.
package mpi.corpusstructure;

/**
 * An archive node as CorpusStructureDB.getNode gives it.
 */
public class Node {
	private String name;
	private String format;

	public Node(String name, String format) {
		this.name = name;
		this.format = format;
	}

	public String getName() {
		return name;
	}

	public String getFormat() {
		return format;
	}
}
