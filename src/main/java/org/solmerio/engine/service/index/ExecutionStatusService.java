/*
 * Answers GET status queries about the execution infrastructure. The path target after the service
 * ID selects the answer: worker status grouped by process, the scheduler status summary, or the
 * current job queue. The permission check runs first, and one worker index is then shared by all
 * three branches. For workers, each status is put into a WorkerGroupStatus keyed by process ID,
 * and each group is completed. The groups are then sorted by process ID.
 */
package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.run.WorkerStatus;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service provides queries focused on the current status of the execution
 * infrastructure.
 */
@ASolmeRioService(id = "execution-status/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service that lists the status of different aspects of the index infrastructure.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "depends on main parameter", description = "The parameter given after the slash must be "
		+ "one of 'workers' (returns List<WorkerStatus> with worker status info), "
		+ "'scheduler' (returns SchedulerStatusSummary), "
		+ "or 'queue' (returns List<JobDescriptor> with jobs currently in queue).")
public class ExecutionStatusService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		// This check runs before any index is opened, so a caller without the permission gets no
		// data.
		getPermissions().checkViewSystemStatus();

		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);

		// A null target becomes the empty string, because switching on a null String throws a
		// NullPointerException. The empty string then falls to the default case.
		String target = StringUtils.emptyIfNull(query.getTarget());
		switch (target) {
		case "workers":
			return serializeObjectToHttp(getWorkerStatus(workerIndex), query);
		case "scheduler":
			return serializeObjectToHttp(
					workerIndex.getSchedulerInformationAccess()
							.getStatusSummary(),
					query);
		case "queue":
			return serializeObjectToHttp(
					workerIndex.getSchedulerInformationAccess().retrieveJobQueue(
							openGlobalIndex(ProjectIndex.class, null)),
					query);
		// Any other target, such as "jobs" or an empty path, ends in ServiceNotFoundException.
		default:
			throw new ServiceNotFoundException(
					"No result for target " + target + " known.");
		}
	}

	/**
	 * Returns the current status of all started workers. The workers are
	 * clustered by their process ID.
	 */
	private static List<WorkerGroupStatus> getWorkerStatus(
			WorkerIndex workerIndex) throws StorageException {
		Map<String, WorkerGroupStatus> groupsByProcessId = new HashMap<>();
		for (WorkerStatus workerStatus : workerIndex.getWorkerStatusAccess()
				.listWorkers().extractSecondList()) {
			// The first worker seen for a process ID creates its group, and later workers with the
			// same ID join it.
			groupsByProcessId.computeIfAbsent(workerStatus.getProcessId(),
					WorkerGroupStatus::new).workers.add(workerStatus);
		}
		// complete runs only after every worker is added, since it sorts and sums over the full
		// list.
		for (WorkerGroupStatus cluster : groupsByProcessId.values()) {
			cluster.complete();
		}

		// HashMap iteration order is arbitrary, so the groups are sorted by process ID to keep the
		// output order stable.
		return CollectionUtils.sort(groupsByProcessId.values(),
				Comparator.comparing(WorkerGroupStatus::getProcessId));
	}

	/** Collects all workers referencing the same process ID. */
	private static class WorkerGroupStatus {

		/** The process ID of this worker group. */
		private final String processId;
		/** The workers belonging to this group. */
		private final List<WorkerStatus> workers = new ArrayList<>();
		/** The current utilization of this worker group. */
		private double utilization;

		/** Creates a new instance for a given process ID. */
		public WorkerGroupStatus(String processId) {
			this.processId = processId;
		}

		/** Returns the process ID of the workers. */
		public String getProcessId() {
			return processId;
		}

		/** Completes building this status object. */
		public void complete() {
			// Workers inside a group are listed by worker ID.
			Collections.sort(workers,
					Comparator.comparing(WorkerStatus::getWorkerId));
			long sumBusy = 0;
			long sumWaiting = 0;
			for (WorkerStatus worker : workers) {
				// Each worker's job runtime is calculated before its busy and waiting times are
				// added.
				worker.calculateJobRuntime();
				sumBusy += worker.getBusyTimeMillis();
				sumWaiting += worker.getWaitingTimeMillis();
			}
			// The ratio of busy time to total time: 3000 ms busy and 1000 ms waiting gives 0.75.
			// If both are 0, the 1.0 floor gives 0 instead of NaN and also forces floating-point
			// division.
			utilization = sumBusy
					/ Math.max(1.0, sumBusy + sumWaiting);
		}

	}
}
