package org.solmerio.engine.commons.logging;

import java.util.Arrays;
import java.util.List;

/** Log message with tags that classify it (e.g. "3rd-party-tool"). */
public class StructuredLogMessage {

	/** The message. */
	private final String message;

	/** The tags. */
	private final List<String> tags;

	/** Constructor. */
	public StructuredLogMessage(String message, String... tags) {
		this.message = message;
		this.tags = Arrays.asList(tags);
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the tags. */
	public List<String> getTags() {
		return tags;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return message;
	}
}
