/*
 * Handles a project's tasks over HTTP. GET reads every task from the project's task index,
 * optionally narrowed to the requested statuses. PUT checks the edit permission, validates the
 * parsed task and stores it under the numeric id taken from the request target. storeTask reads
 * the previous version before writing, so it can keep the creation time and then compare the old
 * and new versions to decide which mails to send. Mails go out only after the task is stored.
 */
package com.melnevo.service.tasks;

import com.melnevo.core.mail.MailTemplateUtils;
import com.melnevo.index.task.TaskChangeNotifier;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskNotificationOption.ETaskNotificationEvent;
import com.melnevo.index.task.TaskUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Service for the tasks of a project: lists them and stores a task under the id after the slash, mailing its author
 * and assignee about the change.
 */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT, id = "tasks")
@ASolmeRioServiceDoc(description = "Service for listing, creating and updating the tasks of a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<Task>", description = "Returns the tasks, only those with one of the given 'status' values if that parameter is given.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "Success", description = "Creates or updates the task (JSON) with the id given after the slash.")
public class TaskService extends SolmeRioServiceBase {

	/** The parameter that selects the tasks by status. */
	private static final String STATUS_PARAMETER = "status";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The index is opened for every method, including unsupported ones, before the switch
		// decides anything.
		TaskIndex taskIndex = openIndexInProject(TaskIndex.INDEX_NAME, TaskIndex.class, null);
		switch (query.getMethod()) {
		case GET:
			List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
			if (query.hasParameter(STATUS_PARAMETER)) {
				EnumSet<ETaskStatus> states = EnumSet.noneOf(ETaskStatus.class);
				// Each value must be the exact name of an ETaskStatus constant; valueOf is
				// case-sensitive and throws IllegalArgumentException for an unknown name instead
				// of a BadRequestException.
				for (String status : query.getMultiParameterAsStringList(STATUS_PARAMETER)) {
					states.add(ETaskStatus.valueOf(status));
				}
				tasks = TaskUtils.filterTasksByStatus(tasks, states);
			}
			return serializeObjectToHttp(tasks, query);
		case PUT:
			// The permission is checked before the body is parsed, so a user without EDIT_TASKS
			// gets the permission error even when the body is malformed.
			getPermissions().checkProjectPermission(EProjectPermission.EDIT_TASKS);
			Task task = parseObjectFromHttpWithNullCheck(query, Task.class);
			// A task without a status is rejected before the id is parsed or the index is touched.
			if (task.getStatus() == null) {
				throw new BadRequestException("Missing or unknown task status");
			}
			storeTask(taskIndex, parseId(query.getTarget()), task);
			return SUCCESS;
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Parses the id of the task. */
	private static int parseId(String target) throws BadRequestException {
		try {
			// Targets such as "abc", "" or "3000000000" (beyond the int range) throw
			// NumberFormatException and become a bad request.
			return Integer.parseInt(target);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid task id: " + target, e);
		}
	}

	/**
	 * Stores the task under the id (keeping the creation time of an existing one) and notifies the participants
	 * of a new assignee, a new status and new comments.
	 */
	private void storeTask(TaskIndex taskIndex, int id, Task task) throws StorageException {
		// This must be read before setTask overwrites the entry, because the old version decides
		// the creation time and every notification below.
		Task previous = taskIndex.getValue(String.valueOf(id));
		long now = System.currentTimeMillis();
		task.setId(id);
		task.setUpdated(now);
		task.setUpdatedBy(getUser().getUsername());
		// Only a new task gets the current time as its creation time and a default author. An
		// existing task keeps its stored creation time whatever the client sent, but keeps the
		// author given in the request.
		if (previous == null) {
			task.setCreated(now);
			if (task.getAuthor() == null) {
				task.setAuthor(getUser().getUsername());
			}
		} else {
			task.setCreated(previous.getCreated());
		}
		taskIndex.setTask(id, task);

		TaskChangeNotifier notifier = new TaskChangeNotifier(task, getServiceInfo());
		String title = "Task #" + id + " (" + task.getSubject() + ")";
		// The plain title goes into the mail subject and the escaped one into the HTML body.
		String htmlTitle = MailTemplateUtils.escapeHtml(title);
		// A new task always triggers an assignment mail, even with a null assignee. Objects.equals
		// treats two null assignees as unchanged.
		if (previous == null || !Objects.equals(previous.getAssignee(), task.getAssignee())) {
			notifier.sendNotificationsToParticipants(title + " assigned to " + task.getAssignee(),
					"<p>" + htmlTitle + " is assigned to <b>" + MailTemplateUtils.escapeHtml(task.getAssignee()) + "</b>.</p>",
					ETaskNotificationEvent.ASSIGNED);
		}
		// Status mails are sent only for updates, so a newly created task never gets one.
		if (previous != null && previous.getStatus() != task.getStatus()) {
			notifier.sendNotificationsToParticipants(title + " is " + task.getStatus(),
					"<p>" + htmlTitle + " changed its status to <b>" + task.getStatus() + "</b>.</p>",
					ETaskNotificationEvent.STATUS_CHANGED);
		}
		// Only a growing comment count sends a mail. For example, with 2 previous comments and 3
		// now, the mail names the author of the last comment; edits that keep the count, or
		// removals, send nothing.
		if (previous != null && task.getComments().size() > previous.getComments().size()) {
			String author = task.getComments().get(task.getComments().size() - 1).getAuthor();
			notifier.sendNotificationsToParticipants(title + " commented by " + author,
					"<p>" + MailTemplateUtils.escapeHtml(author) + " commented on " + htmlTitle + ".</p>", ETaskNotificationEvent.COMMENTED);
		}
	}
}
