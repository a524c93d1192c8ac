/*
 * Holds helpers shared by the test gap services. processIssueQuery runs the "query" parameter as
 * an issue query against the project and global storage, then builds and assesses one single-issue
 * request per returned ID, keyed by that ID. getCrossAnnotationIndexes resolves each project name
 * through the global project index, checks read permission, opens that project's storage and
 * returns the requested index paired with the resolved name.
 */
package com.melnevo.service.testgap;

import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.query.TgaSingleIssueRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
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
 * Utility methods for services in this package.
 */
public class TgaServiceUtils {

	/**
	 * Returns an empty map when the issue query yields no IDs; a repeated ID keeps only its last
	 * assessment.
	 */
	public static Map<String, AssessedTgaData> processIssueQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {
		query.requireParameter("query");
		String issueQuery = query.getStringParameter("query");
		List<String> issueIds = IssueMetricQueryUtils.runIssueQueryNow(issueQuery,
				serviceInfo.getProjectStorageSystem(), serviceInfo.getGlobalStorageSystem());

		Map<String, AssessedTgaData> data = new HashMap<>();
		for (String issueId : issueIds) {
			// Each request is built from the same HTTP query, so every issue shares its coverage
			// options and differs only in the issue ID.
			TgaSingleIssueRequest request = TgaSingleIssueRequest.createFromHttpQuery(issueId, query, serviceInfo);
			AssessedTgaData assessedData = request.fetchAndAssessData();
			data.put(issueId, assessedData);
		}

		return data;
	}

	/**
	 * Opens the given index for each of the given projects (after resolving aliases and checking read permissions),
	 * instead of using the project of the service info.
	 */
	public static <T extends IProjectIndex> PairList<String, T> getCrossAnnotationIndexes(Collection<String> projectNames, Class<T> indexClass, ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {
		// Opened once and reused for every alias lookup in the loop.
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);

		PairList<String, T> indexes = new PairList<>();
		for (String projectName : projectNames) {
			// Resolved first so the permission check, the storage lookup and the returned pair key
			// all use the resolved name rather than the one given.
			projectName = projectIndex.resolveAlias(projectName);

			// Checked before the project's storage system is opened.
			serviceInfo.getPermissions().checkReadInProject(projectName);
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(serviceInfo.getRootStorageSystemProvider(), projectName);
			indexes.add(projectName, projectStorageSystem.openProjectIndex(indexClass, null));
		}
		return indexes;
	}
}
