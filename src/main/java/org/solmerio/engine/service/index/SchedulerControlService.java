/*
 * Reports the scheduler status on GET and hands the scheduler a command on POST, both through the
 * global WorkerIndex. GET needs the right to view the system status; POST needs administrative
 * access and takes the command from the query target, the path after the service id. For example,
 * a POST to scheduler/reload has target reload, which matches ESchedulerCommand.RELOAD ignoring
 * case.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Reports the status of the scheduler (GET) or hands it the command given
 * after the slash (POST, e.g. {@code scheduler/RELOAD}). Registered under
 * {@code scheduler/} (found by the service scan).
 */
@ASolmeRioService(id = "scheduler/", scopes = { ESolmeRioServiceScope.GLOBAL })
public class SchedulerControlService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Any other method is rejected before the index is opened.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		if (query.getMethod() == EHttpMethod.GET) {
			getPermissions().checkViewSystemStatus();
			return serializeObjectToHttp(workerIndex.getSchedulerInformationAccess().getStatusSummary(), query);
		}

		// Each method has its own permission check, so viewing the status does not allow sending
		// commands.
		getPermissions().checkAccessAdministrativeServices();
		ESchedulerCommand command = EnumUtils.valueOfIgnoreCase(ESchedulerCommand.class, query.getTarget());
		// A name matching no constant yields null here, which is answered as a bad request instead
		// of being stored.
		if (command == null) {
			throw new BadRequestException("Unknown scheduler command: " + query.getTarget());
		}
		workerIndex.getSchedulerCommandAccess().set(command);
		return SUCCESS;
	}
}
