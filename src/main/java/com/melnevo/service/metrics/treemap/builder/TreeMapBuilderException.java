package com.melnevo.service.metrics.treemap.builder;

/** Exception thrown when a treemap can not be built, e.g. for a path that does not exist. */
public class TreeMapBuilderException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public TreeMapBuilderException(String message) {
		super(message);
	}

	/** Constructor. */
	public TreeMapBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
