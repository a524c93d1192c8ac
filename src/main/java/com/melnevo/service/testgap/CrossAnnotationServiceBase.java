package com.melnevo.service.testgap;

import com.melnevo.service.testgap.query.CoverageSourceOptions;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A cross annotation service is a service that may produce a result from data that is spread across multiple Melnevo
 * projects. It only runs the actual query if the user may read all referenced cross annotation projects.
 */
public abstract class CrossAnnotationServiceBase extends AnalysisAwareQueryBasedCachingService {

	/**
	 * Every referenced cross annotation project must be readable before the subclass runs. A
	 * denial is returned as a serialized message listing the projects, not as an error status.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		List<String> projectsTheUserIsNotAllowedToAccess =
				findCrossAnnotationProjectsTheUserIsNotAllowedToAccess(query);
		if (!projectsTheUserIsNotAllowedToAccess.isEmpty())
			return serializeObjectToHttp("You do not have the necessary permissions to view this widget. Please request access to the following projects: "
					+ StringUtils.concat(projectsTheUserIsNotAllowedToAccess, ", "), query);

		return processCrossAnnotationQuery(query);
	}

	/**
	 * Returns the referenced projects the user may not read. An empty list means all are readable
	 * or none are referenced.
	 */
	private List<String> findCrossAnnotationProjectsTheUserIsNotAllowedToAccess(HttpQuery query) throws StorageException {
		CoverageSourceOptions coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);
		List<String> projectsWithoutPermissions = new ArrayList<>();
		// Passed to the coverage options so they can resolve the referenced project names.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		for (String project : coverageSourceOptions.getCrossAnnotationProjects(projectIndex)) {
			if (!getPermissions().mayReadProject(project)) {
				projectsWithoutPermissions.add(project);
			}
		}
		return projectsWithoutPermissions;
	}

	/**
	 * Runs after the permission checks pass.
	 *
	 * @see CoverageSourceOptions#getCrossAnnotationProjects(ProjectIndex)
	 */
	abstract protected HttpResult processCrossAnnotationQuery(HttpQuery query)
			throws ServiceException, StorageException;
}
