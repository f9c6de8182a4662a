// Stand-in for the archive's corpus-structure library.
package mpi.corpusstructure;

import java.util.ArrayList;

/**
 * The users with read access to a node; "everybody" among them grants it to all.
 */
public class AccessInfo {
	private ArrayList readers;

	public AccessInfo(ArrayList readers) {
		this.readers = readers;
	}

	public boolean hasReadAccess(String user) {
		return readers.contains(user) || readers.contains("everybody");
	}

	public String toString() {
		return "readers: " + readers;
	}
}
