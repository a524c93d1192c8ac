package com.melnevo.core.tfs;

import java.time.OffsetDateTime;

/** Utility methods for TFS work items. */
public class TfsWorkItemUtils {

	/** Returns the timestamp (milliseconds) of a date of TFS's REST API (ISO 8601, e.g. 2015-06-09T12:34:56.78Z). */
	public static long convertDateTimeStringToTimestamp(String dateTime) {
		return OffsetDateTime.parse(dateTime).toInstant().toEpochMilli();
	}
}
