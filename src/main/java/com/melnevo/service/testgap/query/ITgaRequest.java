package com.melnevo.service.testgap.query;

import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.TgaAssessor;
import com.melnevo.service.testgap.index.UnassessedTestGapData;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Describes a single request to calculate test gaps.
 */
public interface ITgaRequest {

	/** Indicates whether the request uses a coverage filter */
	boolean isExecutionOnly();

	/**
	 * Indicates whether the request is about churn, i.e., based on changes instead of the additions within some
	 * baseline..endCommit timespan.
	 */
	boolean isChurn();

	/** Returns the timestamp that should be used to calculate the total list of changes. */
	long getBaselineTimestamp();

	/** Returns the {@link CommitDescriptor} that represents the current state of the repository to analyze. */
	CommitDescriptor getIndexAccessCommit();

	/** Returns the sorted list of partitions considered for this request. */
	List<String> getPartitions() throws StorageException;

	/** Creates the assessor that should be used to assess the results. */
	TgaAssessor createAssessor();

	/** Collects the data required to assess the request. */
	UnassessedTestGapData fetchUnassessedData() throws StorageException, ServiceException;

	/** Collects and assess the data required to answer the request. */
	AssessedTgaData fetchAndAssessData() throws StorageException, ServiceException;

	/** Create an ITgaRequest from an {@link HttpQuery} */
	static ITgaRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// The "[no-issue]" check must come before the null check. Objects.equals tolerates a
		// missing parameter, while the sentinel is still a non-null id.
		String issueIdFromQuery = query.getStringParameter("issueId");
		if (Objects.equals(issueIdFromQuery, "[no-issue]")) {
			// If "issueId" is "[no-issue]", return changes not associated with an issue.
			return TgaNoIssueRequest.createFromHttpQuery(query, serviceInfo);
		} else if (issueIdFromQuery != null) {
			// If "issueId" is given, return only the files associated with that issue.
			return TgaSingleIssueRequest.createFromHttpQuery(query, serviceInfo);
		} else {
			// Without an issueId, the request covers the query target path between the baseline
			// and the end commit.
			return TgaPathRequest.createFromHttpQuery(query, serviceInfo);
		}
	}

}
