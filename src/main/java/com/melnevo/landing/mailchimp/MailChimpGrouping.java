package com.melnevo.landing.mailchimp;

/** A grouping (interest category) of a MailChimp list and the groups (interests) chosen in it. */
public class MailChimpGrouping {

	/** The id of the grouping. */
	private final String id;

	/** The names of the chosen groups. */
	private final String[] groups;

	/** Constructor. */
	public MailChimpGrouping(String id, String[] groups) {
		this.id = id;
		this.groups = groups;
	}

	/** Returns the id of the grouping. */
	public String getId() {
		return id;
	}

	/** Returns the names of the chosen groups. */
	public String[] getGroups() {
		return groups;
	}
}
