package com.melnevo.index.tracking;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;

/** Aggregated findings count. */
public class FindingChurnCount extends CommitAssociatedObjectBase implements Serializable {

	/** Version. */
	private static final long serialVersionUID = 1;

	/** Number of added findings. */
	private final int addedFindings;

	/** Number of findings in changed code. */
	private final int findingsInChangedCode;

	/** Number of removed findings. */
	private final int removedFindings;

	/** Constructor */
	public FindingChurnCount(FindingChurnList findingChurnList) {
		// The counts are taken once, here, so findings added to or replaced in the list afterwards
		// do not change this object.
		super(findingChurnList.getCommit());
		this.addedFindings = findingChurnList.getAddedFindings().size();
		this.findingsInChangedCode = findingChurnList.getFindingsInChangedCode().size();
		this.removedFindings = findingChurnList.getRemovedFindings().size();
	}

	/** Returns {@link #addedFindings}. */
	public int getAddedFindings() {
		return addedFindings;
	}

	/** Returns {@link #findingsInChangedCode}. */
	public int getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns {@link #removedFindings}. */
	public int getRemovedFindings() {
		return removedFindings;
	}

	/** Returns whether there is any findings churn at all. */
	public boolean hasFindingsChurn() {
		// Only an all-zero triple means no churn, so a commit that only removes findings still
		// counts.
		return addedFindings > 0 || findingsInChangedCode > 0 || removedFindings > 0;
	}

	@Override
	public String toString() {
		// The timestamp comes from the base class commit, so entries of different commits can be
		// told apart.
		return addedFindings + " added, " + findingsInChangedCode + " in changed code, " + removedFindings + " removed"
				+ " @ " + getTimestamp();
	}
}
