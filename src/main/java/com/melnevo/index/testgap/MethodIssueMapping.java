package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The issues a method was changed for, each with the timestamp of the method's last change for it. */
public class MethodIssueMapping implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The timestamp of the last change by issue id. */
	private final HashMap<String, Long> lastChangeByIssueId = new HashMap<>();

	/** Records the given commit timestamp as the last change of the method for each of the given issues. */
	public void setCommitTimestampForIssueIds(List<String> issueIds, long commitTimestamp) {
		for (String issueId : issueIds) {
			lastChangeByIssueId.put(issueId, commitTimestamp);
		}
	}

	/** Returns the timestamp of the last change for the given issue, or null if the method was not changed for it. */
	public Long getCommitTimestampForIssueId(String issueId) {
		return lastChangeByIssueId.get(issueId);
	}

	/** Returns the timestamps of the last change by issue id. */
	public Map<String, Long> getLastChangeByIssueId() {
		return lastChangeByIssueId;
	}
}
