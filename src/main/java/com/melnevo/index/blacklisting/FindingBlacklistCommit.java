package com.melnevo.index.blacklisting;

import java.util.ArrayList;
import java.util.Collection;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** The blacklist events uploaded as one commit to the finding blacklist staging index. */
public class FindingBlacklistCommit extends CommitAssociatedObjectBase {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The blacklist events of the commit. */
	private final ArrayList<FindingBlacklistEvent> blacklistEvents;

	/** Constructor. */
	public FindingBlacklistCommit(CommitDescriptor commit, Collection<FindingBlacklistEvent> blacklistEvents) {
		super(commit);
		this.blacklistEvents = new ArrayList<>(blacklistEvents);
	}

	/** Returns the blacklist events of the commit. */
	public Collection<FindingBlacklistEvent> getBlacklistEvents() {
		return blacklistEvents;
	}
}
