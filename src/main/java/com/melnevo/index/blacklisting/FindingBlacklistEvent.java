package com.melnevo.index.blacklisting;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Contains an event that deals with Findings being blacklisted.
 */
public class FindingBlacklistEvent implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The id of this finding that was blacklisted */
	private final String findingId;

	/** The user who updated the finding. */
	private final String user;

	/** The event type for this event */
	private final EFindingBlacklistUpdateType type;

	/** The uniform path that the tracked finding is on */
	private final String uniformPath;

	/** Additional blacklisting info (like blacklisting rationale) */
	private final FindingBlacklistInfo blacklistInfo;

	/**
	 * Creates the event.
	 */
	private FindingBlacklistEvent(String findingId, EFindingBlacklistUpdateType type, String user, String uniformPath,
			FindingBlacklistInfo blacklistInfo) {
		// Private so that only the factories create events: ADD always gets info, and REMOVE gets
		// none.
		this.findingId = findingId;
		this.type = type;
		this.user = user;
		this.uniformPath = uniformPath;
		this.blacklistInfo = blacklistInfo;
	}

	/**
	 * Creates the event for a removed finding.
	 */
	public static FindingBlacklistEvent createRemovedEvent(String blacklistedFindingId, String user,
			String uniformPath) {
		// A REMOVE event carries no info, so getBlacklistInfo returns empty for it.
		return new FindingBlacklistEvent(blacklistedFindingId, EFindingBlacklistUpdateType.REMOVE, user, uniformPath,
				null);
	}

	/**
	 * Creates the event for an added finding
	 */
	public static FindingBlacklistEvent createAddedEvent(String blacklistedFindingId,
			FindingBlacklistInfo blacklistInfo, String user, String uniformPath) {
		// ADD events must carry info, because toString and the persister both read it without a
		// check.
		CCSMAssert.isNotNull(blacklistInfo);
		return new FindingBlacklistEvent(blacklistedFindingId, EFindingBlacklistUpdateType.ADD, user, uniformPath,
				blacklistInfo);
	}

	/**
	 * Create finding blacklist event object from a string.
	 */
	public static FindingBlacklistEvent fromString(String serialized) throws SolmeRioException {
		return JsonUtils.deserializeFromJsonWithNullCheck(serialized, FindingBlacklistEvent.class);
	}

	/**
	 * Serialize this to string.
	 */
	public String serialize() {
		return JsonUtils.serializeToJSON(this);
	}

	/**
	 * Retrieves the ID of the blacklisted finding.
	 */
	public String getFindingId() {
		return findingId;
	}

	/**
	 * Retrieves the type of this event.
	 */
	public EFindingBlacklistUpdateType getType() {
		return type;
	}

	/**
	 * Retrieves the user who made the change
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Retrieves additional finding blacklisting info (such as blacklisting rationale)
	 */
	public Optional<FindingBlacklistInfo> getBlacklistInfo() {
		// Empty for events built by createRemovedEvent.
		return Optional.ofNullable(blacklistInfo);
	}

	/**
	 * Retrieves the uniform path for this finding.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * For a single event, the persister uses this text as the log commit message.
	 */
	@Override
	public String toString() {
		switch (getType()) {
		case ADD:
			// Reads the field directly, relying on createAddedEvent having set it for ADD.
			return "Finding " + getFindingId() + " added to blacklist: " + blacklistInfo.getRationale();
		case REMOVE:
			return "Finding " + getFindingId() + " removed from blacklist";
		default:
			return "Unknown type " + getType() + " for finding " + getFindingId();
		}
	}

}
