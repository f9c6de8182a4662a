package mpi.annex.data;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A container for the tier names and associated parsing/display information (time tiers and 
 * alignment). If there was a meta data file, the tier types have all been determined already. 
 * If there was no meta data file, the types are determined during parsing.
 * 
 * <br/><b>Note</b>: do not replace Tier by Annotation yet. Although the abstractions 
 * are identical, annotations will always have start and end times, but Shoebox does not 
 * guarantee that on all levels ...
 * 
 * 
 */
public class ShoeboxTiers {
	
	private Hashtable<String, Tier> byName;
	/**
	 * Iteration order comes from the order number given at first insertion. Updating an existing
	 * name keeps its position.
	 */
	private TreeSet<Tier> byOrder;
	private int count;

	private class Tier implements Comparable<Tier> {
		public String name;
		public int order;
		public TierType type;
		public String encoding;
		public String parent;
		
		public Tier(String name, int order, TierType type, String encoding) {
			this.name = name;
			this.order = order;
			this.type = type;
			this.encoding = encoding;
			// Every tier except "ref" starts out as a child of "ref". A meta file may change this
			// with setParent.
			this.parent = "ref".equals(name) ? null : "ref";
		}

		public int compareTo(Tier t) {
			if (this.order < t.order) {
				return -1;
			} else if (this.order > t.order) {
				return 1;
			} else {
				return 0;
			}				
		}
		
		/**
		 * Equality uses only order, consistent with compareTo. Since order numbers are unique per
		 * instance, TreeSet never merges two tiers.
		 */
		public boolean equals(Object o) {
			return (o instanceof Tier) && this.order == ((Tier) o).order; 
		}
		
		public String toString() {
			return this.name + "/" + this.type;
		}
	}
	
	public ShoeboxTiers() {
		this.byName = new Hashtable<String, Tier>();
		this.byOrder = new TreeSet<Tier>();
		this.count = 0;
	}
	
	/**
	 * Adds a tier of a certain type and declare its encoding.
	 * If the tier already exists (by name), only its type and encoding are updated.
	 *  
	 * @param name
	 * @param type
	 * @param encoding
	 */
	public void put(String name, TierType type, String encoding) {
		Tier tier = this.byName.get(name);
		if (tier == null) {
			// The order counter only grows and nothing is ever removed, so insertion order stays
			// unique.
			tier = new Tier(name, count++, type, encoding);
			this.byOrder.add(tier);
			this.byName.put(name, tier);
		} else { // update the type
			tier.type = type;
			tier.encoding = encoding;
		}
	}
	
	/**
	 * Adds a tier of a certain type and defines a default encoding (ISO-8859-1).
	 * If the tier already exists (by name), only its type and encoding are updated.
	 * 
	 * @param name
	 * @param type
	 */
	public void put(String name, TierType type) {
		// A tier declared again through this overload is reset to ISO-8859-1, even if it was
		// earlier declared as UTF-8.
		this.put(name, type, "ISO-8859-1");
	}
	
	public TierType getType(String name) {
		if (this.byName.get(name) == null) {
			return null;
		}
		return this.byName.get(name).type;
	}
	
	public String getEncoding(String name) {
		if (this.byName.get(name) == null) {
			return null;
		}
		return this.byName.get(name).encoding;
	}

	/**
	 * Returns the tier names in the order they were added.
	 * 
	 * @param includeTime whether time tiers are included
	 * @return the tier names
	 */
	public Collection<String> names(boolean includeTime) {
		Vector<String> result = new Vector<String>();
		for (Iterator<Tier> it = this.byOrder.iterator(); it.hasNext();) {
			Tier next = it.next();
			// This checks the type at call time. A tier reclassified as TIME later disappears from
			// earlier name lists only when they are fetched again.
			if (!includeTime && next.type == TierType.TIME) {
				continue;
			}
			result.add(next.name);
		}
		return result;
	}
	
	public String getParent(String name) {
		if (this.byName.get(name) == null) {
			return null;
		}
		return this.byName.get(name).parent;
	}
	
	/**
	 * The parent name is not checked against the known tiers. A null parent makes the tier a root
	 * in createTierAssociations.
	 */
	public void setParent(String child, String parent) {
		if (this.byName.get(child) == null) {
			throw new IllegalArgumentException("unknown tier name: " + child);
		}
		this.byName.get(child).parent = parent;
	}
	
	/**
	 * Returns the encoding of every tier by tier name
	 * 
	 * @return the encoding hash
	 */
	public Hashtable<String, String> getEncodingHash() {	
		Hashtable<String, String> result = new Hashtable<String, String>();
		for (String name : this.names(true)) {
			result.put(name, this.byName.get(name).encoding); 
		}
		return result;
	}
		
	public int size() {
		return this.byName.size();
	}
	
	public String toString() {
		return this.byOrder.toString();
	}
}
