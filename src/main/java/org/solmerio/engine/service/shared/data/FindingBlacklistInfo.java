package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/**
 * Blacklisting of a finding: the finding's ID, the time, the acting user and
 * the rationale of the blacklisting.
 */
public class FindingBlacklistInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The ID of the finding. */
	private final String findingId;

	/** The time of the blacklisting. */
	private final long timestamp;

	/** The acting user. */
	private final String user;

	/** The rationale of the blacklisting. */
	private final String rationale;

	/** Constructor. */
	public FindingBlacklistInfo(String findingId, long timestamp, String user, String rationale) {
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
	}

	/** Returns a copy of this blacklisting for another finding. */
	public FindingBlacklistInfo cloneWithNewFindingId(String newFindingId) {
		return new FindingBlacklistInfo(newFindingId, timestamp, user, rationale);
	}

	/** Returns the ID of the finding. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the time of the blacklisting. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the acting user. */
	public String getUser() {
		return user;
	}

	/** Returns the rationale of the blacklisting. */
	public String getRationale() {
		return rationale;
	}
}
