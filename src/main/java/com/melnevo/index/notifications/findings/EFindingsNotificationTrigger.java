package com.melnevo.index.notifications.findings;

import com.melnevo.index.tracking.FindingChurnList;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * The events in the findings of a project that trigger a findings notification. The UI exports this enum to its
 * JavaScript.
 */
public enum EFindingsNotificationTrigger {

	/** The commit added findings. */
	ADDED_FINDINGS(FindingChurnList::getAddedFindings),

	/** The commit changed code that has findings. */
	FINDINGS_IN_CHANGED_CODE(FindingChurnList::getFindingsInChangedCode);

	/** Selects the findings of the event from the churn of a commit. */
	private final Function<FindingChurnList, List<TrackedFinding>> findingsSelector;

	/** Constructor. */
	EFindingsNotificationTrigger(Function<FindingChurnList, List<TrackedFinding>> findingsSelector) {
		this.findingsSelector = findingsSelector;
	}

	/** Returns the findings of this event in the churn of a commit. */
	public List<TrackedFinding> selectFindings(FindingChurnList churn) {
		return findingsSelector.apply(churn);
	}
}
