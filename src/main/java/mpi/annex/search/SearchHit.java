/*
 * A plain serializable record of one hit: its transcription, tier, annotation and times, its
 * position in the tier, where in the annotation the hit lies, and the neighbouring annotation
 * values. The fields are public and are filled by whatever code builds the hit.
 */
package mpi.annex.search;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One hit of a search, as <code>getHits</code> hands it to a client.
 */
public class SearchHit implements Serializable {
	public String transcriptionNodeId;
	/** the name path of the transcription's node */
	public String transcriptionName;
	public String tierName;
	public String tierType;
	public String participant;
	public String annotation;
	public long beginTime;
	public long endTime;
	public boolean aligned;
	/** position of the annotation in its tier, counted from 1 */
	public int positionInTier;
	/** the n-th hit in the annotation, counted from 1 */
	public int hitNumberInAnnotation;
	public int hitPositionInAnnotation;
	public int hitLength;
	/** annotation values before the hit, nearest first */
	public ArrayList leftContext = new ArrayList();
	/** annotation values after the hit, nearest first */
	public ArrayList rightContext = new ArrayList();
}
