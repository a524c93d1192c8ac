package com.melnevo.index.testgap;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * The time a method (identified by uniform path and region) was last tested in a partition of the test uploads,
 * optionally with the info of the method it belongs to.
 */
public class AssociatedMethodTimestamp {

	/** The partition of the test upload. */
	private final String partition;

	/** The uniform path of the method's file. */
	private final String uniformPath;

	/** The region of the method. */
	private final OffsetBasedRegion associatedRegion;

	/** The time the method was last tested. */
	private final long timestamp;

	/** The info of the method, or null if not associated. */
	private final AssociatedMethodInfo associatedMethod;

	/** Constructor. */
	public AssociatedMethodTimestamp(String partition, String uniformPath, OffsetBasedRegion associatedRegion,
			long timestamp) {
		this(partition, uniformPath, associatedRegion, timestamp, null);
	}

	/** Constructor. */
	private AssociatedMethodTimestamp(String partition, String uniformPath, OffsetBasedRegion associatedRegion,
			long timestamp, AssociatedMethodInfo associatedMethod) {
		this.partition = partition;
		this.uniformPath = uniformPath;
		this.associatedRegion = associatedRegion;
		this.timestamp = timestamp;
		this.associatedMethod = associatedMethod;
	}

	/** Returns a copy located at and associated with the given method. */
	public AssociatedMethodTimestamp withAssociatedMethod(AssociatedMethodInfo method) {
		return new AssociatedMethodTimestamp(partition, method.getUniformPath(), method.getAssociatedRegion(),
				timestamp, method);
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the method. */
	public OffsetBasedRegion getAssociatedRegion() {
		return associatedRegion;
	}

	/** Returns the time the method was last tested. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the info of the associated method, or null. */
	public AssociatedMethodInfo getAssociatedMethod() {
		return associatedMethod;
	}
}
