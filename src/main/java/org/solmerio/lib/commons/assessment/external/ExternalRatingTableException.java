package org.solmerio.lib.commons.assessment.external;

/** Thrown if the external rating table of a file can't be read. */
public class ExternalRatingTableException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExternalRatingTableException(String message) {
		super(message);
	}
}
