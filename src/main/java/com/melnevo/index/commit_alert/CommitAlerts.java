package com.melnevo.index.commit_alert;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Stores all {@link CommitAlert}s to a commit.
 */
public class CommitAlerts extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** All alerts belonging to a commit. */
	private final List<CommitAlert> alerts = new ArrayList<>();

	/** The checks that already ran on this commit. */
	private final Set<String> executedChecks = new HashSet<>();

	/** Constructor. */
	public CommitAlerts(CommitDescriptor commit) {
		super(commit);
	}

	/** Returns the number of {@link CommitAlert}s. */
	public int getAlertCount() {
		return alerts.size();
	}

	/** Returns all {@link CommitAlert}s belonging to a commit. */
	public UnmodifiableList<CommitAlert> getCommitAlerts() {
		// Callers cannot change the alert list through the returned list. They must use addAlert.
		return CollectionUtils.asUnmodifiable(alerts);
	}

	/**
	 * Adds an {@link CommitAlert} to the list of all alerts that belong to a commit.
	 */
	public void addAlert(CommitAlert commitAlert) {
		// Duplicates are not checked, so adding the same alert twice counts it twice.
		alerts.add(commitAlert);
	}

	/**
	 * Returns whether the given check has already been executed for this commit.
	 */
	public boolean hasBeenExecuted(String check) {
		return executedChecks.contains(check);
	}

	/**
	 * Marks the given check as executed for this commit.
	 */
	public void setExecuted(String check) {
		// Checks are kept in a set, so marking a check twice has no further effect.
		executedChecks.add(check);
	}

}
