package com.melnevo.service.findings;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.diff.DiffDescription;

/**
 * A tracked finding with the changes of its file that introduced and removed
 * it.
 */
public class TrackedFindingWithDiffInfo extends TrackedFinding {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * The change of the finding's file in the birth commit, or null if the file
	 * was created with the finding or was not changed.
	 */
	private final DiffDescription creationDiff;

	/** Whether the finding's file was not changed in the birth commit. */
	private final boolean createdByOtherChange;

	/**
	 * The change of the finding's file in the death commit, or null if the
	 * finding is alive, the file was deleted or was not changed.
	 */
	private final DiffDescription removalDiff;

	/** Whether the finding's file was not changed in the death commit. */
	private final boolean removedByOtherChange;

	/** Constructor. */
	public TrackedFindingWithDiffInfo(TrackedFinding finding, DiffDescription creationDiff,
			boolean createdByOtherChange, DiffDescription removalDiff, boolean removedByOtherChange) {
		super(finding);
		this.creationDiff = creationDiff;
		this.createdByOtherChange = createdByOtherChange;
		this.removalDiff = removalDiff;
		this.removedByOtherChange = removedByOtherChange;
	}

	/** Returns {@link #creationDiff}. */
	public DiffDescription getCreationDiff() {
		return creationDiff;
	}

	/** Returns {@link #createdByOtherChange}. */
	public boolean isCreatedByOtherChange() {
		return createdByOtherChange;
	}

	/** Returns {@link #removalDiff}. */
	public DiffDescription getRemovalDiff() {
		return removalDiff;
	}

	/** Returns {@link #removedByOtherChange}. */
	public boolean isRemovedByOtherChange() {
		return removedByOtherChange;
	}
}
