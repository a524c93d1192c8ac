package com.melnevo.index.task;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utility methods for tasks. */
public class TaskUtils {

	/** Returns the tasks with one of the given states. */
	public static List<Task> filterTasksByStatus(List<Task> tasks, Set<ETaskStatus> states) {
		return CollectionUtils.filter(tasks, task -> states.contains(task.getStatus()));
	}
}
