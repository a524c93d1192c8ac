package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;

/**
 * Blacklisting of a finding. This descriptor includes the finding's ID, as well as some additional information on the
 * blacklist entry (like the acting user or the rationale of the blacklisting).
 *
 */
public class MigrateV42FindingBlacklistInfo implements Serializable {

	/**
	 * Must equal the value in the stored streams for renamed data to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Field names and types must stay as stored, because deserialization matches fields by name
	 * and type.
	 */
	private final String findingId;
	private final long timestamp;
	private final String user;
	private final String rationale;

	/**
	 * Constructor
	 *
	 * @param findingId the finding's id
	 * @param timestamp the blacklist entry's timestamp
	 * @param user      the acting user
	 * @param rationale the rationale
	 */
	public MigrateV42FindingBlacklistInfo(String findingId, long timestamp, String user, String rationale) {
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
	}

	/** Returns the entry's timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the finding's ID. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the acting user's name. */
	public String getUser() {
		return user;
	}

	/** Returns the blacklisting rationale. */
	public String getRationale() {
		return rationale;
	}

}
