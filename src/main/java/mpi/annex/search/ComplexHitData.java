/*
 * Carries the joined text and the overall time span of one multiple-layer hit.
 */
package mpi.annex.search;

/**
 * The text and times of a hit of a multiple-layer query.
 */
public class ComplexHitData {
	public String hitString;
	public long beginTime;
	public long endTime;
}
