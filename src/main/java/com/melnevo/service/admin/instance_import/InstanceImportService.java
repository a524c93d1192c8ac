/*
 * Exposes admin-only HTTP endpoints that drive an instance import as a state machine stored in the
 * global instance import index. Each request is checked for admin access first and then dispatched
 * on its target. Each handler checks the HTTP method and, for the fetch targets, the current
 * import state. Fetch requests do not import anything themselves: they write a SCHEDULED state and
 * queue a maintenance trigger, which later checks that state, does the work and advances it. The
 * triggers read the credentials stored through PUT, and disconnect clears the index.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;
import com.melnevo.index.admin.instance_import.ProjectImportState;

import java.util.Arrays;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.engine.service.shared.data.User;

/** Service to instance import control. All requests to it require admin permissions. */
@ASolmeRioService(id = "instance-import/", scopes = ESolmeRioServiceScope.GLOBAL)
@AMelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Instance import event")
@ASolmeRioServiceDoc(description =
		"This service implements a process for importing settings from another melnevo instance. "
				+ "The import process follows a fixed set of steps: First, credentials for the source instance must "
				+ "be stored (PUT credentials), second, global information must be imported (POST fetch-global),"
				+ "third, project information can be imported (POST fetch project), and finally, the stored "
				+ "credentials should be cleared (POST disconnect).")
@ASolmeRioServiceMethodDocs({

		@ASolmeRioServiceMethodDoc(
				method = EHttpMethod.PUT,
				description = "Target: \"credentials\"; Stores the given credentials for the "
						+ "following instance-import commands. The credentials must be given as "
						+ "InstanceImportCredentials Object in the Query data.",
				returnValue = "Success"),

		@ASolmeRioServiceMethodDoc(
				method = EHttpMethod.DELETE,
				description = "Target: \"credentials\"; Removes the stored credentials.",
				returnValue = "Success"),

		@ASolmeRioServiceMethodDoc(
				method = EHttpMethod.GET,
				description = "Target: \"credentials\"; Returns the stored credentials."
						+ "\nTarget: \"progress\"; Returns the current progress state in this instance-import process."
						+ "\nTarget: \"projects\"; Returns the import state of all projects known on the source instance.",
				returnValue = "The queried information or null."),

		@ASolmeRioServiceMethodDoc(
				method = EHttpMethod.POST,
				description = "Target: \"fetch-global\"; Starts fetching global data from the source instance.\n"
						+ "Target: \"fetch-projects\"; Starts fetching project data from the source instance. "
						+ "The list of project names that should be fetched must be given in the POST data "
						+ "(comma-separated).\n"
						+ "Target: \"disconnect\"; Deletes all information stored about this instance-import process.",
				returnValue = "Success.")
})
public class InstanceImportService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// This check runs before target dispatch, so every target, including the read-only ones,
		// requires admin access.
		getPermissions().checkAccessAdministrativeServices();

		switch (query.getTarget()) {
			case "credentials":
				return processCredentials(query);
			case "progress":
				return processProgress(query);
			case "projects":
				return processProjects(query);
			case "fetch-global":
				return processFetchGlobal(query);
			case "fetch-projects":
				return processFetchProjects(query);
			case "disconnect":
				return disconnectFromSourceInstance(query);
		}
		// A target that matches no case yields a null result.
		return null;
	}

	private HttpResult processFetchGlobal(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);
		// Credentials must be stored first. The two finished states are also accepted, so global
		// data can be fetched again. An unconfigured, scheduled or started import is rejected with
		// a BadRequestException.
		expectState(EInstanceImportState.CREDENTIALS_PRESENT, EInstanceImportState.GLOBAL_IMPORT_FINISHED,
				EInstanceImportState.PROJECT_IMPORT_FINISHED);
		// The trigger checks for this state when it starts, so it is written before scheduling.
		setState(EInstanceImportState.GLOBAL_IMPORT_SCHEDULED);
		// allow to re-fetch global data after earlier imports
		scheduleTrigger(GlobalDataImportTrigger.class);
		return SUCCESS;
	}

	private HttpResult processFetchProjects(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);
		// Project data can be fetched only after a global import has finished.
		expectState(EInstanceImportState.GLOBAL_IMPORT_FINISHED, EInstanceImportState.PROJECT_IMPORT_FINISHED);
		String postData = HttpRequestUtils.cleanHTTPPostContent(query.getContent());
		// For example, cleaned post data "a, b" splits into "a" and " b", which are trimmed to "a"
		// and "b" and each marked SCHEDULED_FOR_IMPORT.
		String[] projects = postData.split(",");
		if (projects != null) {
			for (String project : projects) {
				// Marks each listed project as scheduled for import before the overall state
				// changes.
				openInstanceImportIndex().setProjectState(new ProjectImportState(project.trim(),
						ProjectImportState.EProjectImportState.SCHEDULED_FOR_IMPORT));
			}
		}
		// Same order as for fetch-global: first set the state the trigger expects, then schedule.
		setState(EInstanceImportState.PROJECT_IMPORT_SCHEDULED);
		scheduleTrigger(ProjectDataImportTrigger.class);
		return SUCCESS;
	}

	private HttpResult disconnectFromSourceInstance(HttpQuery query) throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.POST);
		// No state check is made, so the index can be cleared at any point in the import.
		openInstanceImportIndex().clearIndex();
		return SUCCESS;
	}

	// Queues the trigger as a maintenance job through the global worker index. The trigger runs
	// later, so its own state check sees whatever state is stored when it starts.
	private void scheduleTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) throws StorageException {
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		workerIndex.getExternalSchedulingAccess()
				.scheduleExternalJob(JobDescriptor.createMaintenanceTrigger(triggerClass));
	}

	private void expectState(EInstanceImportState... expectedStates) throws
			StorageException, BadRequestException {

		// For example, if CREDENTIALS_PRESENT is stored, a call that allows only
		// GLOBAL_IMPORT_FINISHED and PROJECT_IMPORT_FINISHED fails. The state is read again to
		// build the error message.
		if (Arrays.asList(expectedStates).contains(currentState())) {
			return;
		}
		throw new BadRequestException("Expected to be in states " + Arrays.toString(expectedStates) +
				", but was in state " + currentState());
	}

	private HttpResult processCredentials(HttpQuery query) throws StorageException, ServiceException {
		switch (query.getMethod()) {
			case GET: {
				// Returns the stored credentials with the token removed, or null when none are
				// stored.
				return serializeObjectToHttp(openInstanceImportIndex().getCredentials().map(
						InstanceCredentials::getWithoutToken).orElse(null), query);
			}
			case DELETE: {
				openInstanceImportIndex().clearCredentials();
				return SUCCESS;
			}
			case PUT: {
				try {
					// Validation outcomes, both success and errors such as an unreachable server,
					// are returned as plain-text bodies and not as error statuses.
					return new HttpResult(EMimeType.PLAIN, validateAndStoreCredentials(query));
				} catch (ServiceCallException e) {
					// A failed call to the remote server is also reported as text, with the
					// exception's message appended.
					return new HttpResult(EMimeType.PLAIN, "Could not communicate with remote server: "
							+ e.getMessage());
				}
			}
			default: {
				throw new MethodNotSupportedException(query);
			}
		}
	}

	/** Validates credentials and returns a success/error message with description. */
	private String validateAndStoreCredentials(HttpQuery query) throws
			StorageException, ServiceException, ServiceCallException {

		InstanceCredentials credentials = parseObjectFromHttpWithNullCheck(query, InstanceCredentials.class);
		ServiceClient client = new ServiceClient();
		ServerDetails serverDetails = credentials.toServerDetails();
		// Probes the server with the given details before asking for the current user; if the
		// probe fails, nothing is stored.
		if (!ServiceClient.canConnect(serverDetails)) {
			return "Cannot connect to server " + credentials.getMelnevoUrl() + "! "
					+ "Invalid URL or account info?";
		}

		User user = client.getCurrentUser(serverDetails);
		// A null user also ends the method before the credentials are stored.
		if (user == null) {
			return "User not found!";
		}
		// Admin access is checked again just before the credentials are written.
		getPermissions().checkAccessAdministrativeServices();
		openInstanceImportIndex().setCredentials(credentials);
		// Only a first configuration advances the state; replacing credentials later keeps the
		// current import state.
		if (currentState() == EInstanceImportState.UNCONFIGURED) {
			setState(EInstanceImportState.CREDENTIALS_PRESENT);
		}

		return "success";
	}

	private void setState(EInstanceImportState to) throws StorageException {
		// Writes a new progress object built from the state alone.
		openInstanceImportIndex().setImportProgress(new InstanceImportProgress(to));
	}

	private EInstanceImportState currentState() throws StorageException {
		return openInstanceImportIndex().getImportProgress().getState();
	}

	private HttpResult processProgress(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		return serializeObjectToHttp(openInstanceImportIndex().getImportProgress(), query);
	}

	private HttpResult processProjects(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		// Returns the per-project states, including those recorded by the global import trigger.
		return serializeObjectToHttp(openInstanceImportIndex().getProjectStates(), query);
	}

	private InstanceImportIndex openInstanceImportIndex() throws StorageException {
		// The import index lives in the global partition, which this service and the triggers
		// share.
		return openGlobalIndex(InstanceImportIndex.class, null);
	}
}
