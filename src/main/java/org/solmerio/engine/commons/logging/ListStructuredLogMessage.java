package org.solmerio.engine.commons.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Structured log message followed by a list of entries (e.g. compiler errors). */
public class ListStructuredLogMessage extends StructuredLogMessage {

	/** The entries. */
	private final List<String> entries;

	/** Constructor. */
	public ListStructuredLogMessage(String message, Collection<String> entries, String... tags) {
		super(message, tags);
		this.entries = new ArrayList<>(entries);
	}

	/** Returns the entries. */
	public List<String> getEntries() {
		return entries;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getMessage() + System.lineSeparator() + String.join(System.lineSeparator(), entries);
	}
}
