package com.melnevo.service.testgap;

import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.query.TgaSingleIssueRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility methods for implementing the Test Gap Analysis services.
 */
public class TgaServiceUtils {

	/**
	 * Processes an issue query and returns method data for each issue. Returns a map from issue ID to method data for
	 * that issue.
	 */
	public static Map<String, AssessedTgaData> processIssueQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		// Fails the request before any issue query runs when the parameter is missing.
		query.requireParameter("query");
		String issueQuery = query.getStringParameter("query");
		// The query runs against the current project and global storage. Its result decides which
		// issues are assessed, in this order.
		List<String> issueIds = IssueMetricQueryUtils.runIssueQueryNow(issueQuery,
				serviceInfo.getProjectStorageSystem(), serviceInfo.getGlobalStorageSystem());
		// The commit-issue mapping for all issues is loaded once and shared by every per-issue
		// request, instead of being looked up again for each issue.
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = createAndPreloadIssueMappingCache(serviceInfo,
				issueIds);
		// Keyed by issue ID, so an ID returned twice by the query is assessed twice, and the later
		// result replaces the earlier one.
		Map<String, AssessedTgaData> data = new HashMap<>();
		for (String issueId : issueIds) {
			TgaSingleIssueRequest request = TgaSingleIssueRequest.createFromHttpQuery(issueId, query, serviceInfo,
					mappingIndexCache);
			AssessedTgaData assessedData = request.fetchAndAssessData();
			data.put(issueId, assessedData);
		}
		return data;
	}

	/**
	 * Opens the given index in each of the given projects (after resolving aliases) or throws {@link ServiceException}
	 * if a project is not readable.
	 */
	public static <T extends IProjectIndex> PairList<String, T> getCrossAnnotationIndexes(Collection<String> projectNames,
			Class<T> indexClass, ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {

		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		PairList<String, T> indexes = new PairList<>();
		for (String projectName : projectNames) {
			// The alias is resolved first, so the permission check, the opened storage and the
			// returned name all refer to the real project name.
			projectName = projectIndex.resolveAlias(projectName);
			// Throws on the first project that cannot be read, so the caller gets either all
			// indexes or none.
			serviceInfo.getPermissions().checkReadInProject(projectName);
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils
					.openProjectStorageSystem(serviceInfo.getRootStorageSystemProvider(), projectName);
			indexes.add(projectName, projectStorageSystem.openProjectIndex(indexClass, null));
		}
		return indexes;
	}

	/**
	 * Returns a mapping cache that stores the link between commits and issueIds. It retrieves and stores the needed
	 * data already at the start. This mapping can then be passed to the {@link TgaSingleIssueRequest} to calculate
	 * related commits for each queried issue.
	 */
	public static RepositoryCommitIssueMappingIndexCache createAndPreloadIssueMappingCache(ISolmeRioServiceInfo serviceInfo,
			List<String> issueIds)
			throws StorageException {
		RepositoryCommitIssueMappingIndex mappingIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		return new RepositoryCommitIssueMappingIndexCache(mappingIndex, issueIds);
	}

}
