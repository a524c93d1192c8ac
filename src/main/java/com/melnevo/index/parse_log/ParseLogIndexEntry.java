package com.melnevo.index.parse_log;

import java.io.Serializable;

/**
 * A log entry for a parser or scanner failure.
 */
public class ParseLogIndexEntry implements Serializable {

	/**
	 * Changing this makes previously serialized entries fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** Short description of the error. */
	private final String message;

	/**
	 * Creates a log entry.
	 */
	public ParseLogIndexEntry(String message) {
		this.message = message;
	}

	/**
	 * Copies the message, the only field this class holds.
	 */
	public ParseLogIndexEntry(ParseLogIndexEntry entry) {
		this.message = entry.message;
	}

	public String getMessage() {
		return message;
	}

}
