/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import java.util.Calendar;

/** A change set. */
public class Changeset {

	/** The id. */
	private final int changesetId;

	/** The comment. */
	private final String comment;

	/** The date. */
	private final Calendar date;

	/** The owner. */
	private final String owner;

	/** Constructor. */
	public Changeset(int changesetId, String comment, Calendar date, String owner) {
		this.changesetId = changesetId;
		this.comment = comment;
		this.date = date;
		this.owner = owner;
	}

	/** Returns the id. */
	public int getChangesetID() {
		return changesetId;
	}

	/** Returns the comment. */
	public String getComment() {
		return comment;
	}

	/** Returns the date. */
	public Calendar getDate() {
		return date;
	}

	/** Returns the owner. */
	public String getOwner() {
		return owner;
	}
}
