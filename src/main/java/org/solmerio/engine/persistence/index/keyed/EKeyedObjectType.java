package org.solmerio.engine.persistence.index.keyed;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** Types of the attributes of keyed objects, which decide how values are compared. */
public enum EKeyedObjectType {

	/** Text, compared case-insensitively. */
	STRING,

	/** Dates as <code>yyyy-MM-dd</code> (UTC), compared in time order. */
	DATE;

	/** Format of dates. */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd")
			.withZone(ZoneOffset.UTC);

	/** Returns the date of the timestamp as text, <code>null</code> for <code>null</code>. */
	public static String timestampToDateString(Long timestamp) {
		if (timestamp == null) {
			return null;
		}
		return DATE_FORMAT.format(Instant.ofEpochMilli(timestamp));
	}
}
