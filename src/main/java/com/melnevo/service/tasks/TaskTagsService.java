/*
 * Returns the set of all tags used by the project's tasks, answering only GET requests. process
 * reads every task from the task index, and getAllTags merges their tag collections into one set,
 * which is serialized in the format the query asks for.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Allows to retrieve all used tags.
 */
@ASolmeRioService(id = "task-tags", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to retrieve all used tags.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Set<String>", description = "Iterates over all tasks and returns the set of all tags.") })
public class TaskTagsService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Any method other than GET is rejected before the task index is opened.
		query.checkMethod(EHttpMethod.GET);

		TaskIndex taskIndex = openIndexInProject("tasks", TaskIndex.class, null);
		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		return serializeObjectToHttp(getAllTags(tasks), query);
	}

	/** Collect all tags of the given tasks */
	private static Set<String> getAllTags(List<Task> tasks) {
		// The HashSet drops tags used by several tasks and keeps no order. Without tasks, the
		// result is an empty set.
		Set<String> tags = new HashSet<>();
		for (Task task : tasks) {
			tags.addAll(task.getTags());
		}
		return tags;
	}
}
