package com.melnevo.index.migration.blacklist_v42_clone;

import java.util.ArrayList;
import java.util.List;

/**
 * Frozen copy of com.melnevo.index.blacklisting.FindingBlacklistCommit as stored after version 43, used to write
 * migrated values. Its serialized form must stay that of the original class.
 */
public class MigrateV42FindingBlacklistCommit extends MigrateV42CommitAssociatedObjectBase {

	/** Must equal the value of the original class. */
	private static final long serialVersionUID = 1L;

	/** The blacklist events of the commit. */
	private final ArrayList<MigrateV42FindingBlacklistEvent> blacklistEvents;

	/** Constructor. */
	public MigrateV42FindingBlacklistCommit(MigrateV42CommitDescriptor commit,
			List<MigrateV42FindingBlacklistEvent> blacklistEvents) {
		super(commit);
		this.blacklistEvents = new ArrayList<>(blacklistEvents);
	}
}
