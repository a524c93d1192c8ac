/*
 * Provides a GET endpoint that re-analyzes one project. It checks the caller's EDIT permission on
 * the project named by the query target, then delegates to the static triggerReanalysis, which
 * other code can also call directly with a service info. Re-analysis first validates the project's
 * connectors. Only if that passes does it mark the project as reanalyzing in the global project
 * index, resume the project in the worker scheduling filter if it is paused, and schedule a
 * ReanalyzeProjectTrigger job externally. A failed validation produces an unsuccessful update
 * result rather than an exception, and no stored state is changed in that case.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.ProjectValidationUtils;

import java.util.Optional;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for re-analyzing a project.
 *
 * See {@link ReanalyzeProjectTrigger} for more information about the
 * re-analysis workflow.
 */
@ASolmeRioService(id = "reanalyze-project", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for re-analyzig a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The String "
		+ "success", description = "Re-analyzes the project specified after the slash.")
@AMelnevoServiceCriticalEvent(method = EHttpMethod.GET, message = "Project reanalysis event")
public class ProjectReanalysisService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The method check runs first, before any permission lookup or storage access.
		query.checkMethod(EHttpMethod.GET);

		String projectName = query.getTarget();
		// Re-analysis changes project state, so EDIT permission on the targeted project is
		// required; VIEW alone is not enough.
		getPermissions().checkProjectPermission(projectName, EProjectPermission.EDIT);

		// The ProjectUpdateResult is serialized whether it succeeded or not, so a validation
		// failure reaches the caller as a result object carrying the message, not as a service
		// error.
		return serializeObjectToHttp(triggerReanalysis(projectName, getServiceInfo()), query);
	}

	/**
	 * Triggers reanalysis of the project by marking it as reanalyzing and
	 * scheduling a {@link ReanalyzeProjectTrigger} job. Returns an unsuccessful
	 * result if validation of the project's connectors fails.
	 */
	public static ProjectService.ProjectUpdateResult triggerReanalysis(String projectName,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		try {
			// The context carries no value in its Optional and tags this validation with the
			// PROJECT_REANALYSIS reason.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.empty(),
					serviceInfo.getGlobalStorageSystem(),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS);
			ProjectValidationUtils.validateConnectorsInProject(projectName, serviceInfo.getRootStorageSystemProvider(),
					context);
		} catch (ProjectConfigurationException e) {
			// Returning here skips the index write and the scheduling, so the project keeps its
			// current state. For example, for project "a" the message becomes "Project a: "
			// followed by the exception text.
			return new ProjectService.ProjectUpdateResult("Project " + projectName + ": " + e.getMessage(), false);
		}

		ProjectIndex projectIndex = IndexUtils.openGlobalIndex(serviceInfo.getRootStorageSystemProvider(),
				ProjectIndex.class);
		// The project must already have an entry in this index. Its ProjectInfo is read, changed
		// and written back as a whole, so the reanalyzing flag is stored before the job is
		// scheduled.
		ProjectInfo info = projectIndex.getValue(projectName);
		info.setReanalyzing(true);
		projectIndex.setValue(projectName, info);

		// A paused project is resumed before the reanalysis job is scheduled
		resumeProjectIfPaused(projectName, serviceInfo);

		// schedule the reanalyze trigger as an external job for this project
		JobDescriptor reanalyzeJob = new JobDescriptor(projectName, ReanalyzeProjectTrigger.class, null);

		WorkerIndex workerIndex = IndexUtils.openGlobalIndex(serviceInfo.getRootStorageSystemProvider(),
				WorkerIndex.class);
		// Scheduling is the last step, after the reanalyzing flag is written and any pause is
		// lifted.
		workerIndex.getExternalSchedulingAccess().scheduleExternalJob(reanalyzeJob);
		// The literal "success" matches the return value declared in the class's method doc
		// annotation.
		return new ProjectService.ProjectUpdateResult("success", true);
	}

	/**
	 * Resumes the project in the scheduling filter if it is currently paused.
	 */
	private static void resumeProjectIfPaused(String projectName, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		WorkerIndex workerIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(WorkerIndex.class, null);
		ProjectSchedulingFilter schedulingFilter = workerIndex.getSchedulingFilterAccess().get();
		// The filter is written back only when the project was actually paused. Otherwise the
		// stored filter is left untouched.
		if (schedulingFilter.isProjectPaused(projectName)) {
			schedulingFilter.resumeProject(projectName);
			// The changed filter is written back through the same access so that the resume is
			// persisted in the worker index.
			workerIndex.getSchedulingFilterAccess().set(schedulingFilter);
		}
	}
}
