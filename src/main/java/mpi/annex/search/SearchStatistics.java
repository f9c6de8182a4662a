/*
 * Holds the progress and counts of one search for a client to show; reset zeroes every field so
 * the object can be reused.
 */
package mpi.annex.search;

import java.io.Serializable;

/**
 * The state of a running or finished search, as a client shows it.
 */
public class SearchStatistics implements Serializable {
	/** from 0 to 1; 1 when the search has ended */
	public float progress;
	public int nHits;
	public int nAnnotationsWithHit;
	public int nAnnotationsSearched;

	public void reset() {
		progress = 0;
		nHits = 0;
		nAnnotationsWithHit = 0;
		nAnnotationsSearched = 0;
	}
}
