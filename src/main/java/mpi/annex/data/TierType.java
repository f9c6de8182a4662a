package mpi.annex.data;

/**
 * An enumeration defining the possible parsing types of a Shoebox tier.
 */
public enum TierType { TIME, ALIGNED, BLOCK, REF, UNKNOWN }
