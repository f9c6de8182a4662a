// Stand-in for the archive's corpus-structure library.
package mpi.corpusstructure;

/**
 * Prepares media streaming through the archive's anonymizer server; that server is not part of
 * the stand-in, which takes the connection values and opens no connection.
 */
public class StreamingPreparation {
	public StreamingPreparation(String jdbcUrl, String user, String password, String anonymizerHost, int anonymizerPort) {
	}
}
