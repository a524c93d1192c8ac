/*
 * Counts the project's tasks per status, optionally limited to tasks created after a baseline.
 * process reads the baseline (default 1) and the history option. A request that reads head gets
 * Long.MAX_VALUE as the upper bound, and a baseline above the bound is a bad request.
 * createTaskSummary seeds every status with zero, then walks all tasks in the index. Open tasks
 * are always counted; tasks in any other status are counted only if created within the bounds.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Service providing the number of tasks in each {@link ETaskStatus} up to a
 * given baseline. If no baseline is given 1 is used.
 */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT, id = "task-summary")
@ASolmeRioServiceDoc(description = "Service for retrieving the number of tasks in each state.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<ETaskStatus, Integer>", description = "Returns the number of tasks in each state.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TaskSummaryService.BASELINE_PARAMETER, description = "The baseline from which tasks that don't have a task status of open are counted. If omitted all tasks are counted. The format is a timestamp giving the time (in milliseconds since 1970).",
				methods = EHttpMethod.GET),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class TaskSummaryService extends SolmeRioServiceBase {

	/** Control parameter name */
	protected static final String BASELINE_PARAMETER = "baseline";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, BadRequestException {
		// With the default of 1, an omitted baseline admits every task whose creation timestamp is
		// at least 1.
		long baselineTimestamp = query.getLongParameter(BASELINE_PARAMETER, 1);

		HistoryAccessOption historyOption = determineHistoryOption(query);
		long timestamp = historyOption.getTimestamp();
		// Reading head removes the upper bound by using Long.MAX_VALUE, so no creation time
		// exceeds it.
		if (historyOption.isReadHead()) {
			timestamp = Long.MAX_VALUE;
		}
		// Equal values are allowed. A baseline of 100 with t=50 is rejected, while 100 with t=100
		// counts only tasks created at exactly 100.
		if (baselineTimestamp > timestamp) {
			throw new BadRequestException("Timestamp must be greater than baseline timestamp.");
		}

		return serializeObjectToHttp(createTaskSummary(baselineTimestamp, timestamp), query);
	}

	/**
	 * Create a task summary.
	 */
	private Map<ETaskStatus, Integer> createTaskSummary(long baselineTimestamp, long maxCreatedTimestamp)
			throws StorageException {
		Map<ETaskStatus, Integer> result = new HashMap<>();
		TaskIndex taskIndex = openIndexInProject("tasks", TaskIndex.class, null);

		// Initialize all possible types
		for (ETaskStatus status : ETaskStatus.values()) {
			// Zero-seeding makes every status appear in the response even without tasks. It also
			// guarantees result.get below never returns null.
			result.put(status, 0);
		}

		// Collect the number of tasks
		for (Task task : taskIndex.getAllEntries().extractSecondList()) {
			ETaskStatus status = task.getStatus();
			// With baseline 100 and bound 200, an OPEN task created at 50 is counted. A non-open
			// task created at 50 is skipped, and one created at 150 is counted.
			if (status == ETaskStatus.OPEN || wasCreatedBetween(task, baselineTimestamp, maxCreatedTimestamp)) {
				result.put(status, 1 + result.get(status));
			}
		}

		return result;
	}

	/** Checks whether the task was created between the two given timestamps */
	private static boolean wasCreatedBetween(Task task, long startTimestamp, long endTimestamp) {
		long createdTimestamp = task.getCreated();
		// Both bounds are inclusive.
		return startTimestamp <= createdTimestamp && createdTimestamp <= endTimestamp;
	}
}
