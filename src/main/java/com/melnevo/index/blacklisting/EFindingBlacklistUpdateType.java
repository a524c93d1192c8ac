package com.melnevo.index.blacklisting;

/** The kinds of finding blacklist events. */
public enum EFindingBlacklistUpdateType {

	/** A finding was blacklisted. */
	ADD("blacklisted"),

	/** A finding was removed from the blacklist. */
	REMOVE("un-blacklisted");

	/** The verb that describes the event. */
	private final String verb;

	/** Constructor. */
	EFindingBlacklistUpdateType(String verb) {
		this.verb = verb;
	}

	/** Returns the message that describes the event, e.g. "Finding blacklisted". */
	public String getMessage() {
		return "Finding " + verb;
	}

	/** Returns the message for the given number of findings, to follow that number, e.g. "findings blacklisted". */
	public String getMessage(int count) {
		if (count == 1) {
			return "finding " + verb;
		}
		return "findings " + verb;
	}
}
