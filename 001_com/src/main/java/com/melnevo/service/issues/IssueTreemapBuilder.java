package com.melnevo.service.issues;

import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Tree map builder that computes, for each uniform path, the number of the
 * given issues whose commits touched that path. The commits of the issues are
 * obtained from the commit mapping index and resolved to paths via the log
 * file index.
 */
public class IssueTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	/** The issue IDs. */
	private List<String> issueIds;

	/** The commit mapping index. */
	private RepositoryCommitIssueMappingIndex commitMappingIndex;

	/** The log file index. */
	private RepositoryLogFileIndex logFileIndex;

	/** Constructor. */
	public IssueTreemapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			Object colorMetricDefault, Color baseColor, ILogger logger, List<String> issueIds,
			RepositoryCommitIssueMappingIndex commitMappingIndex, RepositoryLogFileIndex logFileIndex) {
		super(includePattern, excludePattern, metricDirectoryIndex, metricDirectorySchema, areaMetricIndex,
				colorMetricDefault, baseColor, logger);
		this.issueIds = issueIds;
		this.commitMappingIndex = commitMappingIndex;
		this.logFileIndex = logFileIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) throws StorageException {

		Set<String> uniformPaths = new HashSet<>(metricDirectoryIndex.getKeysStartingWith(pathPrefix));

		SetMap<String, CommitDescriptor> commitsByIssue = commitMappingIndex.getCommitsForIssues(issueIds);

		List<CommitDescriptor> allCommits = new ArrayList<>(commitsByIssue.getValues());

		List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommits(allCommits);

		Map<CommitDescriptor, RepositoryLogFileEntry> logFileEntriesByCommit = new HashMap<>();
		for (int i = 0; i < allCommits.size(); i++) {
			logFileEntriesByCommit.put(allCommits.get(i), logFileEntries.get(i));
		}

		SetMap<String, String> issuesByPath = new SetMap<>();
		for (int i = 0; i < issueIds.size(); i++) {
			String issueId = issueIds.get(i);
			Set<CommitDescriptor> commits = commitsByIssue.getCollection(issueId);
			for (CommitDescriptor commit : commits) {
				RepositoryLogFileEntry logFileEntry = logFileEntriesByCommit.get(commit);
				String uniformPath = logFileEntry.getUniformPath();
				if (uniformPaths.contains(uniformPath)) {
					issuesByPath.add(uniformPath, issueId);
				}
			}
		}

		// Finally, put counts for all uniform paths in values map. If the issue
		// map does not contain a uniform path, it was not touched by any of the
		// issues.
		Map<String, Integer> values = new HashMap<>();
		for (String uniformPath : uniformPaths) {
			values.put(uniformPath, issuesByPath.getCollectionOrEmpty(uniformPath).size());
		}

		return values;
	}
}
