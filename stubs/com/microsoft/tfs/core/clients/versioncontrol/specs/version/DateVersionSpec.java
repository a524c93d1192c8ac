/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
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
