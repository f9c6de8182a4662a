// Stand-in for the archive's corpus-structure library.
package mpi.corpusstructure;

import java.net.URL;

/**
 * The location of an archive node.
 */
public class ArchiveURL {
	private URL url;

	public ArchiveURL(URL url) {
		this.url = url;
	}

	public URL toURL() {
		return url;
	}

	public String getPath() {
		return url.getPath();
	}
}
