/*
 * Holds one tier of a transcription: its name, linguistic type and participant, its annotations in
 * the order they were added, and a link to its parent tier.
 */
package mpi.annex.data;

import java.io.Serializable;
import java.util.ArrayList;

/** a data object class for tiers */
public class AnnexTier implements Serializable {
	public String name;
	/** the linguistic type */
	public String type;
	public String defaultLocale;
	public String participant;
	/** the AnnexAnnotations of this tier */
	public ArrayList annotations = new ArrayList();
	/** null for a top level tier */
	public AnnexTier parentTier;
	/** true when the times are not real but only give the order of the annotations */
	public boolean hasVirtualTime;

	public AnnexTier(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public void addAnnotation(AnnexAnnotation annotation) {
		annotations.add(annotation);
	}
}
