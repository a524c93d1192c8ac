package com.melnevo.index.tracking;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Container for finding tracking data.
 */
public class FindingChurnList extends CommitAssociatedObjectBase implements Serializable {

	/** Version. */
	private static final long serialVersionUID = 1;

	/** List of the added findings. */
	private final List<TrackedFinding> addedFindings = new ArrayList<>();

	/** List of findings in changed code. */
	private final List<TrackedFinding> findingsInChangedCode = new ArrayList<>();

	/** List of removed findings. */
	private final List<TrackedFinding> removedFindings = new ArrayList<>();

	/** Findings added by a merge that were matched to findings of the merged branch. */
	private final List<TrackedFinding> findingsAddedInBranch = new ArrayList<>();

	/** Findings removed by a merge that were matched to findings of the merged branch. */
	private final List<TrackedFinding> findingsRemovedInBranch = new ArrayList<>();

	/**
	 * Finding keys that are already marked as "processed" for the given
	 * {@link #getCommit()} commit.
	 * <p>
	 * <b>Important!</b> This information is not serialized and should not be
	 * used once the object is saved and loaded again.
	 */
	@XStreamOmitField
	private final Set<String> processedKeys = new HashSet<>();

	/** Constructor */
	public FindingChurnList(CommitDescriptor commit) {
		// All three finding lists start empty and grow only through the add and replace methods
		// below.
		super(commit);
	}

	/** Returns {@link #addedFindings}. */
	public UnmodifiableList<TrackedFinding> getAddedFindings() {
		// Callers get a read-only list, so every change has to go through the add and replace
		// methods of this class.
		return CollectionUtils.asUnmodifiable(addedFindings);
	}

	/** Returns {@link #findingsInChangedCode}. */
	public UnmodifiableList<TrackedFinding> getFindingsInChangedCode() {
		return CollectionUtils.asUnmodifiable(findingsInChangedCode);
	}

	/** Returns {@link #removedFindings}. */
	public UnmodifiableList<TrackedFinding> getRemovedFindings() {
		return CollectionUtils.asUnmodifiable(removedFindings);
	}

	/** Adds the given findings to {@link #addedFindings} */
	public void addAddedFindings(Collection<TrackedFinding> findings) {
		// Duplicates are not filtered, and insertion order is kept, unlike the sorted changed-code
		// list.
		addedFindings.addAll(findings);
	}

	/** Adds the given findings to {@link #findingsInChangedCode} */
	public void addFindingsInChangedCode(Collection<TrackedFinding> findings) {
		// The whole list is re-sorted after each add, so it stays in order no matter how many
		// batches arrive.
		findingsInChangedCode.addAll(findings);

		// keep the list sorted
		CollectionUtils.sort(findingsInChangedCode);
	}

	/** Adds the given finding to {@link #removedFindings} */
	public void addRemovedFinding(TrackedFinding finding) {
		removedFindings.add(finding);
	}

	/**
	 * Replaces {@link #addedFindings} with the given findings.
	 */
	public void replaceAddedFindings(Collection<TrackedFinding> findings) {
		// Clearing first makes this a full replacement, so an empty collection leaves no added
		// findings.
		addedFindings.clear();
		addedFindings.addAll(findings);
	}

	/**
	 * Replaces {@link #removedFindings} with the given findings.
	 */
	public void replaceRemovedFindings(Collection<TrackedFinding> removedFindings) {
		this.removedFindings.clear();
		this.removedFindings.addAll(removedFindings);
	}

	/**
	 * Registers the matches (finding of the merged branch, finding of this commit) of added findings: the findings of
	 * the merged branch are kept, and the matched findings of this commit are no longer added by it.
	 */
	public void registerFindingsAddedInBranch(PairList<TrackedFinding, TrackedFinding> matches) {
		findingsAddedInBranch.addAll(matches.extractFirstList());
		addedFindings.removeAll(matches.extractSecondList());
	}

	/**
	 * Registers the matches (finding of the merged branch, finding of this commit) of removed findings: the findings
	 * of the merged branch are kept, and the matched findings of this commit are no longer removed by it.
	 */
	public void registerFindingsRemovedInBranch(PairList<TrackedFinding, TrackedFinding> matches) {
		findingsRemovedInBranch.addAll(matches.extractFirstList());
		removedFindings.removeAll(matches.extractSecondList());
	}

	/** Returns {@link #findingsAddedInBranch}. */
	public UnmodifiableList<TrackedFinding> getFindingsAddedInBranch() {
		return CollectionUtils.asUnmodifiable(findingsAddedInBranch);
	}

	/** Returns {@link #findingsRemovedInBranch}. */
	public UnmodifiableList<TrackedFinding> getFindingsRemovedInBranch() {
		return CollectionUtils.asUnmodifiable(findingsRemovedInBranch);
	}

	/** Returns {@link #processedKeys} */
	public UnmodifiableSet<String> getProcessedKeys() {
		return CollectionUtils.asUnmodifiable(processedKeys);
	}

	/**
	 * Adds the given keys to the set of processed keys.
	 *
	 * @see #processedKeys
	 */
	public void addProcessedKeys(Collection<String> keys) {
		// Adding a key that is already present has no effect because the keys are kept in a set.
		processedKeys.addAll(keys);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		// Sections are always printed as removed, changed, then added, whatever order they were
		// filled in.
		appendFindingsList(builder, removedFindings, "Removed");
		appendFindingsList(builder, findingsInChangedCode, "Changed");
		appendFindingsList(builder, addedFindings, "Added");

		return builder.toString();
	}

	/**
	 * Prints human-readable findings list.
	 */
	private static void appendFindingsList(StringBuilder builder, List<TrackedFinding> findings, String name) {
		// Each section starts with a header that includes the count, so an empty list still prints
		// as "(0):".
		builder.append(name + " findings " + "(" + findings.size() + "):" + StringUtils.CR);
		for (TrackedFinding finding : findings) {
			builder.append("  " + finding + StringUtils.CR);
		}
	}
}
