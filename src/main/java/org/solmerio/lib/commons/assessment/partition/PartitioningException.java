package org.solmerio.lib.commons.assessment.partition;

/** Thrown if a text can't be split into rated partitions. */
public class PartitioningException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PartitioningException(String message) {
		super(message);
	}
}
