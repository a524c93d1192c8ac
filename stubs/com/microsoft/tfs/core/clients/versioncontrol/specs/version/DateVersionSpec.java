/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

import java.util.Calendar;

/** The version at a date. */
public class DateVersionSpec extends VersionSpec {

	/** The date. */
	private final Calendar date;

	/** Constructor. */
	public DateVersionSpec(Calendar date) {
		this.date = date;
	}

	/** Returns the date. */
	public Calendar getDate() {
		return date;
	}
}
