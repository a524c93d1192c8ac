package com.melnevo.service.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.service.testgap.index.ITgaDataRetriever;
import com.melnevo.service.testgap.index.SingleIssueDataRetriever;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A request for test/coverage data matching one specific issue ID.
 */
public class TgaSingleIssueRequest extends TgaRequestBase {

	/** The query parameter name for the issue ID query string */
	public static final String ISSUE_ID_PARAMETER_NAME = "issueId";

	/** The issue ID to search for */
	private final String issueId;

	/** The baseline timestamp as determined from the earliest commit to the issue */
	private final long baseline;

	/** The timestamp of the last commit to the issue */
	private final long lastCommitToIssueTimestamp;

	/** The selected branch (implied from the specified issue ID or the end commit) */
	private final String selectedBranch;

	/** Constructor */
	public TgaSingleIssueRequest(String issueId, String selectedBranch, long baseline,
			long lastCommitToIssueTimestamp, CoverageSourceOptions coverageSourceOptions, ISolmeRioServiceInfo serviceInfo) {
		super(coverageSourceOptions, serviceInfo);
		this.issueId = issueId;
		this.selectedBranch = selectedBranch;
		this.baseline = baseline;
		this.lastCommitToIssueTimestamp = lastCommitToIssueTimestamp;
	}

	@Override
	public long getBaselineTimestamp() {
		return baseline;
	}

	@Override
	public CommitDescriptor getIndexAccessCommit() {
		// Data is always read at the latest state of the selected branch. The issue limits the
		// data through the baseline and the cross annotator, not through this commit.
		return CommitDescriptor.latestOnBranch(selectedBranch);
	}

	private static Optional<CommitDescriptor> determineLatestCommitToIssue(String issueId,
			RepositoryCommitIssueMappingIndex issueMappingIndex) throws StorageException {
		// This is empty when no commits are mapped to the issue.
		return issueMappingIndex.getCommitsForIssue(issueId).stream().max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
	}

	private static long determineBaseline(String issueId, RepositoryCommitIssueMappingIndex issueMappingIndex)
			throws StorageException {
		// The baseline is one below the earliest commit's timestamp, so that commit lies after the
		// baseline. For example, an earliest commit at 1000 gives 999. An issue without commits
		// gives 0.
		return issueMappingIndex.getCommitsForIssue(issueId).stream().min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR)
				.map(commit -> commit.getTimestamp() - 1).orElse(0L);
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(MethodInfoIndex methodInfoIndex,
			MethodLastTestedIndex methodLastTestedIndex, MethodIssueIndex methodIssueIndex,
			ContainerIndex containerIndex, MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
			ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex, CrossAnnotator crossAnnotator,
			ILogger logger) throws StorageException {
		return new SingleIssueDataRetriever(issueId,
				coverageSourceOptions.getPartitions(methodLastTestedIndex), methodInfoIndex, methodLastTestedIndex,
				partitionLastUpdateIndex, crossAnnotator, methodIssueIndex);
	}

	@Override
	protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
			SchemaAwareStorageSystem projectStorageSystem) {
		// Cross annotation is bounded by the last commit to the issue. That value is -1 when the
		// issue has no commits.
		return CrossAnnotator.createForIssueRequest(crossAnnotationIndexes, projectStorageSystem,
				lastCommitToIssueTimestamp);
	}

	/**
	 * Creates the request from an HTTP query (for the issue ID parameter only).
	 * <p>
	 * This performs the query to the commit repository index to create requests for the right branch and baseline
	 * timestamp.
	 */
	@SuppressWarnings("unused")
	public static TgaSingleIssueRequest createFromHttpQuery(HttpQuery query,
			ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {

		// A query without issueId is rejected here, before any index is opened.
		query.requireParameter(ISSUE_ID_PARAMETER_NAME);

		String issueId = query.getStringParameter(ISSUE_ID_PARAMETER_NAME);
		return createFromHttpQuery(issueId, query, serviceInfo);
	}

	/** Create from issue ID */
	public static TgaSingleIssueRequest createFromHttpQuery(String issueId, HttpQuery query,
			ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {
		RepositoryCommitIssueMappingIndex issueMappingIndex = getIssueMappingIndex(serviceInfo);

		Optional<CommitDescriptor> possibleLatestCommitToIssue = determineLatestCommitToIssue(issueId,
				issueMappingIndex);

		String selectedBranch;
		// An explicit end commit takes precedence over the branch of the issue's commits. The
		// orElse argument is evaluated before the call, so getDefaultBranchName opens the commit
		// descriptor index even when a latest commit exists.
		if (query.hasParameter("end")) {
			// The query specifies an end commit, so use the end commit's branch
			selectedBranch = TimeIntervalBasedServiceUtils.getEndCommit(query, getCommitDescriptorFactory(serviceInfo))
					.getBranchName();
		} else {
			// We select the latest commit's branch, but fall back to default if no commit exists
			selectedBranch = possibleLatestCommitToIssue.map(CommitDescriptor::getBranchName)
					.orElse(getDefaultBranchName(serviceInfo));
		}

		// A value of -1 marks an issue with no mapped commits.
		long lastCommitToIssueTimestamp = possibleLatestCommitToIssue.map(CommitDescriptor::getTimestamp).orElse(-1L);

		// The issue's commits are looked up a second time here to find the earliest one.
		return new TgaSingleIssueRequest(issueId, selectedBranch, determineBaseline(issueId, issueMappingIndex),
				lastCommitToIssueTimestamp, CoverageSourceOptions.createFromHttpQuery(query), serviceInfo);
	}
}
