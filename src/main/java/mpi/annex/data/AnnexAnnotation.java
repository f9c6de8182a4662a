package mpi.annex.data;

import java.io.Serializable;

/** a data object class for annotations */
public class AnnexAnnotation implements Serializable
{
	/** annotation value */
	public String value;
	/** for top level annotations */
	public long beginTime;
	/** for top level annotations */
	public long endTime;
	/** top level or dependant */
	public final boolean isTimeAligned;
	/** no semantic, but needed to uniquely identify some annotations */
	public final String id;
	/** affects time alignment */
	public boolean interpolatedTime;
	/** null if this is a top level annotation, */
	public AnnexAnnotation refAnnotation;

	/**
	 * the current constructure sets a false value for the property
	 * interpolatedTime
	 *
	 * @param value the annotation value
	 * @param beginTime begin time in milliseconds
	 * @param endTime end time in milliseconds
	 * @param isTimeAligned true is this is a top level annotation
	 * @param id an id, is declared final
	 */
	public AnnexAnnotation(
		String value, long beginTime, long endTime, boolean isTimeAligned, String id )
	{
		// The interpolatedTime flag always starts false and refAnnotation always starts null, so a
		// new annotation counts as top level until a caller links it to a parent. The id is final
		// and is fixed here once.
		this.value = value;
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.isTimeAligned = isTimeAligned;
		this.id = id;
		interpolatedTime = false;
		refAnnotation = null;
	}
}
