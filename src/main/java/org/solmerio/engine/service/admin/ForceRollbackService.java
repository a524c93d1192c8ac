/*
 * Handles a GET request that schedules a forced rollback for the current project. The method and
 * administrator rights are checked first. A job is then built that names ForceRollbackTrigger and
 * the commit parsed from the request target, and it is queued through the global worker index's
 * external scheduling access. SUCCESS is returned once the job is queued, not once it has run.
 */
package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Allows to force a rollback. This should only be used for debugging purposes
 * or to recover "stuck" systems.
 */
@ASolmeRioService(id = "debug-force-rollback", scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "This service allows to force a rollback to a given timestamp."
		+ " This should only be used for debugging and recovery operations.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Performs the rollback to the timestamp provided after the slash")
@AMelnevoServiceCriticalEvent(method = EHttpMethod.GET, message = "Forced rollback event")
public class ForceRollbackService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// Any method other than GET is rejected before permissions are consulted.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkAccessAdministrativeServices();

		// parseCommit turns the text after the slash into the scheduling commit;
		// ForceRollbackTrigger asserts that this commit is not null when it runs.
		JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo()
				.getProjectName(), ForceRollbackTrigger.class,
				parseCommit(query.getTarget()));

		// This call only queues the job; the rollback itself happens later in the worker.
		openGlobalIndex(WorkerIndex.class, null)
				.getExternalSchedulingAccess().scheduleExternalJob(rollbackJob);

		return SUCCESS;
	}
}
