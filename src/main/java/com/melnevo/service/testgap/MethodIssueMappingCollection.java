package com.melnevo.service.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TestGapInfo;

/**
 * The methods below a path that the commits of issues changed, with the time of the last change of each
 * method in each issue.
 */
public class MethodIssueMappingCollection {

	/** Time of methods an issue did not change. */
	private static final long NOT_CHANGED_IN_ISSUE = -1;

	/** The last change of each method by issue. */
	private final Map<String, Map<MethodLocation, Long>> lastChangeByIssue = new HashMap<>();

	/** Constructor. Reads the methods of the issues below the path. */
	public MethodIssueMappingCollection(String pathPrefix, List<String> issueIds, ContainerIndex containerIndex,
			MethodIssueIndex methodIssueIndex, ILogger logger) throws StorageException {
		for (String issueId : issueIds) {
			Map<MethodLocation, Long> lastChanges = new HashMap<>();
			Map<MethodLocation, Long> mapping = methodIssueIndex.getMappingForIssueId(issueId);
			if (mapping != null) {
				mapping.forEach((location, timestamp) -> {
					if (location.getUniformPath().startsWith(pathPrefix)) {
						lastChanges.put(location, timestamp);
					}
				});
			}
			logger.debug("Issue " + issueId + " changed " + lastChanges.size() + " methods below '" + pathPrefix + "'");
			lastChangeByIssue.put(issueId, lastChanges);
		}
	}

	/** Returns the ids (method info keys) of the methods the issue changed at or after the baseline. */
	public List<String> getMethodsChangedInIssue(String issueId, long baseline) {
		List<String> methodIds = new ArrayList<>();
		lastChangeByIssue.getOrDefault(issueId, new HashMap<>()).forEach((location, timestamp) -> {
			if (timestamp >= baseline) {
				methodIds.add(MethodInfoIndex.makeKeyFromPathAndRegion(location.getUniformPath(), location.getRegion()));
			}
		});
		return methodIds;
	}

	/**
	 * Returns the time of the last change of the method in the issue, or -1 if the issue did not change it at
	 * or after the start.
	 */
	public long getLastCommitToIssue(TestGapInfo method, String issueId, long startTimestamp) {
		Long timestamp = lastChangeByIssue.getOrDefault(issueId, new HashMap<>())
				.get(new MethodLocation(method.getUniformPath(), method.getAssociatedRegion()));
		if (timestamp == null || timestamp < startTimestamp) {
			return NOT_CHANGED_IN_ISSUE;
		}
		return timestamp;
	}
}
