// Stand-in for the archive's corpus-structure library.
package mpi.corpusstructure;

/**
 * Locations and access rights of archive nodes.
 */
public interface ArchiveObjectsDB {
	public AccessInfo getObjectAccessInfo(String nodeId);

	public ArchiveURL getObjectURL(String nodeId, int context);

	public void close();
}
