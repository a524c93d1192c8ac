package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represent a change in {@link TrackedFinding}s.
 */
public class FindingDelta implements Serializable {

	/** ID for serialization. */
	private static final long serialVersionUID = 1L;

	/** List of added findings */
	private final List<TrackedFinding> addedFindings;

	/** List of findings in changed code */
	private final List<TrackedFinding> findingsInChangedCode;

	/** List of removed findings */
	private final List<TrackedFinding> removedFindings;

	/** Summary of detailed findings in category info. */
	private final List<FindingsSummaryCategoryInfo> findingSummary;

	/** Number of added findings */
	private final int numberOfAddedFindings;

	/** Number of findings in changed code */
	private final int numberOfFindingsInChangedCode;

	/** Number of removed findings */
	private final int numberOfRemovedFindings;

	/** Creates a new delta for the given lists of detailed findings. */
	public FindingDelta(Collection<TrackedFinding> addedFindings, Collection<TrackedFinding> findingsInChangedCode,
			Collection<TrackedFinding> removedFindings) {

		// Counts are taken from the collection sizes and no summary is set, so getFindingSummary
		// returns null for deltas built here.
		this(addedFindings, findingsInChangedCode, removedFindings, addedFindings.size(),
				findingsInChangedCode.size(), removedFindings.size(), null);
	}

	/** Creates a new delta for the given lists of detailed findings. */
	public FindingDelta(Collection<TrackedFinding> addedFindings, Collection<TrackedFinding> findingsInChangedCode,
			Collection<TrackedFinding> removedFindings, int numberOfAddedFindings, int numberOfFindingsInChangedCode,
			int numberOfRemovedFindings, List<FindingsSummaryCategoryInfo> findingSummary) {

		// Counts are stored as given and never checked against the lists, so they can differ from
		// the list sizes; read counts through these getters, not from list size.
		this.numberOfAddedFindings = numberOfAddedFindings;
		this.numberOfFindingsInChangedCode = numberOfFindingsInChangedCode;
		this.numberOfRemovedFindings = numberOfRemovedFindings;

		// The lists are copied, so later changes to the caller's collections do not reach this
		// delta; the summary list is stored as passed and may be null.
		this.addedFindings = new ArrayList<>(addedFindings);
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.removedFindings = new ArrayList<>(removedFindings);
		this.findingSummary = findingSummary;
	}

	/** Returns all added findings. */
	public List<TrackedFinding> getAddedFindings() {
		// Returns the internal list itself, so changes made through it alter this delta.
		return addedFindings;
	}

	/** Returns all findings in changed code. */
	public List<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns all removed findings. */
	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}

	/** Returns the finding summary. */
	public List<FindingsSummaryCategoryInfo> getFindingSummary() {
		return findingSummary;
	}

	/** Returns the number of added findings. */
	public int getNumberOfAddedFindings() {
		return numberOfAddedFindings;
	}

	/** Returns the number of findings in changed code. */
	public int getNumberOfFindingsInChangedCode() {
		return numberOfFindingsInChangedCode;
	}

	/** Returns the number of removed findings. */
	public int getNumberOfRemovedFindings() {
		return numberOfRemovedFindings;
	}

}
