package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;

/**
 * Frozen copy of com.melnevo.index.blacklisting.FindingBlacklistEvent as stored after version 43, used to write
 * migrated values. Its serialized form must stay that of the original class.
 */
public class MigrateV42FindingBlacklistEvent implements Serializable {

	/** Must equal the value of the original class. */
	private static final long serialVersionUID = 1L;

	/** The id of the blacklisted finding. */
	private final String findingId;

	/** The user who updated the finding. */
	private final String user;

	/** The type of the event. */
	private final MigrateV42EFindingBlacklistUpdateType type;

	/** The uniform path of the finding. */
	private final String uniformPath;

	/** The blacklisting info. */
	private final MigrateV42FindingBlacklistInfo blacklistInfo;

	/** Constructor. */
	private MigrateV42FindingBlacklistEvent(String findingId, MigrateV42EFindingBlacklistUpdateType type, String user,
			String uniformPath, MigrateV42FindingBlacklistInfo blacklistInfo) {
		this.findingId = findingId;
		this.type = type;
		this.user = user;
		this.uniformPath = uniformPath;
		this.blacklistInfo = blacklistInfo;
	}

	/** Creates the event for a blacklisted finding. */
	public static MigrateV42FindingBlacklistEvent createAddedEvent(String findingId,
			MigrateV42FindingBlacklistInfo blacklistInfo, String user, String uniformPath) {
		return new MigrateV42FindingBlacklistEvent(findingId, MigrateV42EFindingBlacklistUpdateType.ADD, user,
				uniformPath, blacklistInfo);
	}
}
