package org.solmerio.engine.service.admin;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Lists the ids of the projects the user may view ({@code projects}), or returns the
 * project given after the slash (id or alias); DELETE deletes that project. Registered under
 * {@code projects} (found by the service scan).
 */
@ASolmeRioService(id = "projects", scopes = { ESolmeRioServiceScope.GLOBAL })
public class ProjectService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		String project = StringUtils.stripPrefix(query.getTarget(), "/");
		if (query.getMethod() == EHttpMethod.DELETE) {
			return deleteProject(projectIndex, project);
		}
		query.checkMethod(EHttpMethod.GET);
		if (!StringUtils.isEmpty(project)) {
			ProjectInfo projectInfo = projectIndex.resolveProject(project);
			if (projectInfo == null || !getPermissions().mayReadProject(projectInfo.getId())) {
				throw new ServiceNotFoundException("Project " + project + " not found");
			}
			return serializeObjectToHttp(projectInfo, query);
		}

		// the list holds the ids (read as String[] by the service client)
		List<String> projectIds = new ArrayList<>();
		for (String projectId : getVisibleProjectIds()) {
			if (projectIndex.getValue(projectId) != null) {
				projectIds.add(projectId);
			}
		}
		return serializeObjectToHttp(CollectionUtils.toArray(projectIds, String.class), query);
	}

	/**
	 * Marks the project as deleting (so that it is no longer listed) and schedules the
	 * {@link DeleteProjectTrigger}, which removes its data.
	 */
	private HttpResult deleteProject(ProjectIndex projectIndex, String project)
			throws ServiceException, StorageException {
		ProjectInfo projectInfo = projectIndex.resolveProject(project);
		if (projectInfo == null || projectInfo.isDeleting()) {
			throw new ServiceNotFoundException("Project " + project + " not found");
		}
		getPermissions().checkProjectPermission(projectInfo.getId(), EProjectPermission.DELETE);
		projectInfo.setDeleting(true);
		projectIndex.setValue(projectInfo.getId(), projectInfo);
		openGlobalIndex(WorkerIndex.class, null).getExternalSchedulingAccess()
				.scheduleExternalJob(new JobDescriptor(projectInfo.getId(), DeleteProjectTrigger.class, null));
		return SUCCESS;
	}

	/** The result of creating or updating a project, as sent (serialized) to the client. */
	public static class ProjectUpdateResult {

		/** The message, "success" if the update worked. */
		private final String message;

		/** Whether the update requires the project to be re-analysed. */
		private final boolean reanalysisRequired;

		/** Constructor. */
		public ProjectUpdateResult(String message, boolean reanalysisRequired) {
			this.message = message;
			this.reanalysisRequired = reanalysisRequired;
		}
	}
}
