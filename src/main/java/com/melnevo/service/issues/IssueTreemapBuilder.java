package com.melnevo.service.issues;

import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;

import java.awt.Color;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Builds a tree map where the treemap area is given by the area metric and color encodes the number of issues where
 * each resource has been involved.
 */
public class IssueTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	/**
	 * Set once in the constructor: the issue IDs whose commits are counted, and the indexes used
	 * to find those commits and the files they changed.
	 */
	private List<String> issueIds;
	private RepositoryCommitIssueMappingIndex commitMappingIndex;
	private RepositoryLogFileIndex logFileIndex;

	/** Create new issue color map builder. */
	public IssueTreemapBuilder(Pattern includePatterns, Pattern excludePatterns,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema directorySchema, int metricIndex,
			Object defaultColorMetricValue, Color baseColor, ILogger logger, List<String> issueIds, RepositoryCommitIssueMappingIndex commitMappingIndex, RepositoryLogFileIndex logFileIndex) {

		super(includePatterns, excludePatterns, metricDirectoryIndex, directorySchema, metricIndex,
				defaultColorMetricValue, baseColor, logger);
		this.issueIds = issueIds;
		this.commitMappingIndex = commitMappingIndex;
		this.logFileIndex = logFileIndex;
	}

	/**
	 * Initializes all resources with 0 and then sums up the number of changes to each resource in the commits related
	 * to the given issue IDs list.
	 *
	 * Synopsis:
	 *
	 * <pre>
	 * issueChangesPerFile = new CounterSet<String>(allFiles);
	 * issueChangesPerFile.incAll(allFiles, -1);
	 * logFileEntries = logFileIndex.getEntriesByCommits(commitsRelatedToTheProvidedIssueIds)
	 * issueChangesPerFile.incAll(uniform paths of logFileEntries)
	 * </pre>
	 */
	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) throws StorageException {
		
		// Get all commits that are related to the issue IDs stored in this instance.
		Set<CommitDescriptor> commits = this.commitMappingIndex.getCommitsForIssues(this.issueIds).getValues();
		
		// all known files below the path prefix
		List<String> filteredPaths = this.metricDirectoryIndex.getKeysStartingWith(pathPrefix);
		
		// initialize each file with a count of 0
		CounterSet<String> issueChangesPerFile = new CounterSet<String>(filteredPaths);
		// Together with the construction above, this gives every known path below the prefix a
		// count of 0. Files never touched by the issues' commits therefore still appear in the map
		// instead of being absent.
		issueChangesPerFile.incAll(filteredPaths, -1);
		
		// obtain the log file entries, which represent the files changed by the given commits.
		List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommits(commits);
		
		// extract the uniform path from the list of files
		List<String> uniformPaths = CollectionUtils.map(logFileEntries, entry -> entry.getUniformPath());
		
		// increase the counter for each changed file; files not yet contained in the set are added.
		issueChangesPerFile.incAll(uniformPaths);
		// Each log entry adds one, so a file changed in three related commits ends with 3. Changed
		// files outside the prefix, or unknown to the metric index, are added as new keys. With no
		// related commits, every known path stays at 0.
		return issueChangesPerFile.toMap();
	}
}
