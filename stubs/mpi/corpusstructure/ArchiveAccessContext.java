// Stand-in for the archive's corpus-structure library.
package mpi.corpusstructure;

/**
 * Access contexts for ArchiveObjectsDB.getObjectURL. The stand-in keeps one URL per node, which
 * serves every context.
 */
public class ArchiveAccessContext {
	public static int getFileUrlContext() {
		return 1;
	}
}
