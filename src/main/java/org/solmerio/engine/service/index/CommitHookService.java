package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * This service allows to trigger jobs using a simple commit hook. It requires
 * a user name and access key with permissions for the affected project(s),
 * passed as parameters.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = CommitHookService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to trigger periodic jobs via a commit hook.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Pass trigger information", returnValue = "the string 'success'"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Pass trigger information", returnValue = "the string 'success'") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET, EHttpMethod.POST }, name = CommitHookService.REPOSITORY_PARAMETER, description = "The URL of the repository affected or a prefix of the URL. "
						+ "To determine triggers that should be scheduled, this URL must be a prefix of the repository URLs used by the triggers. "
						+ "So being too detailed here might stop the hook from working."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET, EHttpMethod.POST }, name = CommitHookService.USERNAME_PARAMETER, description = "The name of the user used for authentication."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET, EHttpMethod.POST }, name = CommitHookService.ACCESS_KEY_PARAMETER, description = "The access key of the user used for authentication.") })
public class CommitHookService extends SolmeRioServiceBase {

	/** The user name parameter. */
	public static final String USERNAME_PARAMETER = "user";

	/** The access key parameter. */
	public static final String ACCESS_KEY_PARAMETER = "access-token";

	/** The name of this service */
	public static final String SERVICE_NAME = "post-commit-hook";

	/** The name of the repository URL instance parameter */
	public static final String REPOSITORY_PARAMETER = "repository";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		// Both GET and POST are accepted, so hooks that send either method can call this service.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);
		// A missing repository is rejected before any project is scanned.
		query.requireParameter(CommitHookService.REPOSITORY_PARAMETER);
		String repository = query.getStringParameter(REPOSITORY_PARAMETER);

		// The permission check is passed in as a callback so it runs once the affected projects
		// are known and before anything is scheduled.
		extractAndScheduleAffectedTriggers(repository,
				getServiceInfo().getRootStorageSystemProvider(),
				projects -> checkPermissions(query, projects));

		return SUCCESS;
	}

	/**
	 * Extracts the service permissions from the query.
	 */
	private ServicePermissions getServicePermissions(HttpQuery query)
			throws BadRequestException, StorageException, UnauthorizedException {
		// Credentials come only from query parameters. Both must be present before any index is
		// read.
		query.requireParameter(USERNAME_PARAMETER);
		query.requireParameter(ACCESS_KEY_PARAMETER);

		String username = query.getStringParameter(USERNAME_PARAMETER);
		String accessKey = query.getStringParameter(ACCESS_KEY_PARAMETER);

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		User user = userIndex.getValue(username);

		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class,
				null);
		String expectedAccessKey = accessKeyIndex.getValue(username);

		// An unknown user and a wrong key produce the same message, so the response does not tell
		// which one failed.
		if (user == null || !accessKey.equals(expectedAccessKey)) {
			throw new UnauthorizedException(
					"Invalid user or mismatch in access key!");
		}

		return new ServicePermissions(user, null,
				openGlobalIndex(UserGroupIndex.class, null),
				openGlobalIndex(ProjectIndex.class, null),
				openGlobalIndex(PermissionIndex.class, null));
	}

	/**
	 * Extracts all triggers affected by the commit and schedules them.
	 *
	 * @param repository
	 *            the repository string
	 * @param rootStorageSystem
	 *            system to use
	 * @param permissionChecker
	 *            check to perform for access permissions
	 */
	public static <X extends Exception> void extractAndScheduleAffectedTriggers(
			String repository, IStorageSystemProvider rootStorageSystem,
			CollectionUtils.ConsumerWithException<Set<String>, X> permissionChecker)
			throws StorageException, X {

		// Find external triggers
		SetMap<String, String> triggerNamesByProjectId = determineExternalTriggers(
				repository, rootStorageSystem);

		// A null checker skips the permission test, and every affected trigger is scheduled.
		if (permissionChecker != null) {
			// Check whether the user has permissions for each project
			permissionChecker.accept(triggerNamesByProjectId.getKeys());
		}

		WorkerIndex workerIndex = IndexUtils.openGlobalIndex(rootStorageSystem,
				WorkerIndex.class);
		// Scheduling happens only after the full project-to-trigger map is built and checked.
		for (String project : triggerNamesByProjectId.getKeys()) {
			for (String triggerName : triggerNamesByProjectId
					.getCollection(project)) {
				// Schedule trigger
				workerIndex.getExternalSchedulingAccess()
						.insertExternallyStartedTrigger(project, triggerName);
			}
		}
	}

	/**
	 * Collects the mapping from project ID to all external triggers of that
	 * project that are affected by a commit to the given repository.
	 */
	private static SetMap<String, String> determineExternalTriggers(
			String repository, IStorageSystemProvider rootStorageSystem)
			throws StorageException {
		SetMap<String, String> triggerNamesByProjectId = new SetMap<>();

		// For each project
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystem);
		for (ProjectInfo projectInfo : projectIndex.getAllEntries()
				.extractSecondList()) {

			// If a reanalysis or deletion is going on, skip this project
			if (projectInfo.isDeletingOrReanalyzing()) {
				// Projects being deleted or reanalyzed are skipped, so a hook arriving during that
				// time schedules nothing for them.
				continue;
			}

			String projectId = projectInfo.getId();
			// Per the parameter documentation, the given repository must be a prefix of the
			// trigger's repository URL to match. A too-specific URL therefore finds no triggers.
			for (String triggerName : getTriggerNamesForProject(projectId,
					repository, rootStorageSystem)) {
				triggerNamesByProjectId.add(projectId, triggerName);
			}

		}

		return triggerNamesByProjectId;
	}

	/** Returns the names of the affected triggers of one project */
	private static List<String> getTriggerNamesForProject(String projectId,
			String repository, IStorageSystemProvider rootStorageSystem)
			throws StorageException {
		// Each project's trigger mapping lives in that project's own storage system, opened by
		// project id.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystem.openStorageSystem(projectId));

		RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		// The repository is a prefix of the URLs of the triggers' repositories.
		List<String> triggerNames = new ArrayList<>();
		for (ArrayList<String> names : mappingIndex.getEntriesStartingWith(repository).extractSecondList()) {
			triggerNames.addAll(names);
		}
		return triggerNames;
	}

	/** Checks whether the given query has permissions on all affected projects. */
	private void checkPermissions(HttpQuery query,
			Set<String> externallyTriggeredProjects) throws ServiceException {
		ServicePermissions permissions;
		try {
			// Credentials are validated even when no project is affected, because the permission
			// object is built before the loop.
			permissions = getServicePermissions(query);
			for (String project : externallyTriggeredProjects) {
				permissions.checkCommitHook(project);
			}
		} catch (StorageException e) {
			// Storage failures are wrapped because the callback may only throw ServiceException.
			throw new InternalServiceException(e.getMessage(), e);
		}
	}
}
