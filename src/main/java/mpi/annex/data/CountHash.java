/*
 * Keeps an int total per string key in a TreeMap, so toString lists the keys in sorted order.
 */
package mpi.annex.data;

import java.util.TreeMap;

/**
 * Counts per key.
 */
public class CountHash {
	private TreeMap<String, Integer> counts = new TreeMap<String, Integer>();

	/** adds <code>count</code> to the count of <code>key</code> */
	public void put(String key, int count) {
		// Negative counts are added as well and lower the total.
		counts.put(key, getCount(key) + count);
	}

	/** @return the count of <code>key</code>, 0 when it was never put */
	public int getCount(String key) {
		Integer count = counts.get(key);
		return count == null ? 0 : count.intValue();
	}

	public boolean isEmpty() {
		return counts.isEmpty();
	}

	@Override
	public String toString() {
		return counts.toString();
	}
}
