/*
 * Drives an import from another instance with one target per step, keeping the progress state in
 * the global instance-import index that the triggers also use. Credentials are checked against the
 * remote server and stored, which moves the state from UNCONFIGURED to CREDENTIALS_PRESENT.
 * fetch-global and fetch-projects check the current state, set the matching scheduled state and
 * queue a trigger on the worker index, which does the remote work later. progress and projects
 * only read the index, and disconnect clears it. Every target requires an administrator.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceImportCredentials;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;
import com.melnevo.index.admin.instance_import.ProjectImportState;

import java.util.Arrays;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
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
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;

@ASolmeRioService(id = "instance-import/", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@AMelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Instance import event")
@ASolmeRioServiceDoc(description = "This service implements a process for importing settings from another melnevo instance. "
	+ "The import process follows a fixed set of steps: First, credentials for the source instance"
	+ " must be stored (PUT credentials), second, global information must be imported (POST fetch-global),"
	+ "third, project information can be imported (POST fetch project), and finally, the stored credentials "
	+ "should be cleared (POST disconnect).")
@ASolmeRioServiceMethodDocs({
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Target: \"credentials\"; Stores the given credentials"
		+ " for the following instance-import commands. The credentials must be given as InstanceImportCredentials"
		+ " Object in the Query data.", returnValue = "Success"),
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, description = "Target: \"credentials\"; Removes the"
		+ " stored credentials.", returnValue = "Success"),
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Target: \"credentials\"; Returns the "
		+ "stored credentials.\n" + "Target: \"progress\"; Returns the current progress state in this "
		+ "instance-import process.\n" + "Target: \"projects\"; Returns the import state of all projects "
		+ "known on the source instance.", returnValue = "The queried information."),
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Target: \"fetch-global\"; Starts"
		+ " fetching global data from the source instance.\n"
		+ "Target: \"fetch project\"; Starts fetching project data from the source instance. The list "
		+ "of project names that should be fetched must be given in the POST data (comma-separated).\n"
		+ "Target: \"disconnect\"; Deletes all information stored about this instance-import process.", returnValue = "Success.")})
public class InstanceImportService extends SolmeRioServiceBase {

    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
	// The admin check comes before the target switch, so it guards every target, the read-only
	// ones included.
	getPermissions().checkAdmin();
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
	// An unknown target leaves the switch and null is returned; no error is raised here.
	default:
	    // Fall through
	}
	return null;
    }

    // Global fetch needs stored credentials and may be repeated after a global or project import
    // has finished. The trigger checks for the scheduled state, set here before it is queued.
    private HttpResult processFetchGlobal(HttpQuery query) throws ServiceException, StorageException {
	query.checkMethod(EHttpMethod.POST);
	// Allowed once credentials are stored or after either import step has finished, so global data
	// can be fetched again. A request while a step is scheduled or running is a bad request.
	expectState(EInstanceImportState.CREDENTIALS_PRESENT, EInstanceImportState.GLOBAL_IMPORT_FINISHED,
		EInstanceImportState.PROJECT_IMPORT_FINISHED);
	// Set before queueing, because the trigger fails unless it finds GLOBAL_IMPORT_SCHEDULED when
	// it runs.
	setState(EInstanceImportState.GLOBAL_IMPORT_SCHEDULED);
	scheduleTrigger(GlobalDataImportTrigger.class);
	return SUCCESS;
    }

    private HttpResult processFetchProjects(HttpQuery query) throws ServiceException, StorageException {
	query.checkMethod(EHttpMethod.POST);
	// Projects can be fetched only after the global step or a project step has finished.
	expectState(EInstanceImportState.GLOBAL_IMPORT_FINISHED, EInstanceImportState.PROJECT_IMPORT_FINISHED);
	String postData = HttpRequestUtils.cleanHTTPPostContent(query.getContent());
	// Project names are comma-separated, e.g. "a,b" gives a and b. Empty content yields one empty
	// name, since String.split returns the whole input when there is no comma.
	String[] projects = postData.split(",");
	if (projects != null) {
	    for (String project : projects) {
		// Each listed project is marked SCHEDULED_FOR_IMPORT in the index before the overall state
		// changes and the trigger is queued.
		openInstanceImportIndex().setProjectState(new ProjectImportState(project,
			ProjectImportState.EProjectImportState.SCHEDULED_FOR_IMPORT));
	    }
	}
	setState(EInstanceImportState.PROJECT_IMPORT_SCHEDULED);
	scheduleTrigger(ProjectDataImportTrigger.class);
	return SUCCESS;
    }

    private HttpResult disconnectFromSourceInstance(HttpQuery query) throws StorageException, ServiceException {
	query.checkMethod(EHttpMethod.POST);
	expectOtherStateThan(EInstanceImportState.UNCONFIGURED);
	// Allowed in any state but UNCONFIGURED, including while a step is scheduled or running.
	openInstanceImportIndex().clearIndex();
	return SUCCESS;
    }

    private void scheduleTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) throws StorageException {
	// The job carries only the trigger class, under the fixed ##maintenance## name and without a
	// commit descriptor.
	JobDescriptor job = new JobDescriptor("##maintenance##", triggerClass,
		(CommitDescriptor) null);
	openIndexGlobal("worker", WorkerIndex.class, null).scheduleExternalJob(job);
    }

    private void expectState(EInstanceImportState... expectedStates) throws StorageException, BadRequestException {
	// The state is read again for the message. For example, fetch-projects in CREDENTIALS_PRESENT
	// fails with the list of allowed states followed by CREDENTIALS_PRESENT.
	if (!Arrays.asList(expectedStates).contains(currentState())) {
	    throw new BadRequestException(
		    "Expected to be in states " + Arrays.toString(expectedStates) + ", but was in state "
			    + currentState());
	}
    }

    private void expectOtherStateThan(EInstanceImportState notExpectedState)
	    throws StorageException, BadRequestException {
	if (currentState() == notExpectedState) {
	    throw new BadRequestException(
		    "Expected to be not in state " + notExpectedState + ", but was in state " + currentState());
	}
    }

    private HttpResult processCredentials(HttpQuery query) throws StorageException, ServiceException {
	switch (query.getMethod()) {
	case GET:
	    // The stored token is stripped before returning; with no stored credentials, null is
	    // serialized.
	    return serializeObjectToHttp(openInstanceImportIndex().getCredentials()
		    .map(InstanceImportCredentials::getWithoutToken).orElse(null), query);
	case DELETE:
	    openInstanceImportIndex().clearCredentials();
	    return SUCCESS;
	case PUT:
	    try {
		// Validation failures come back as plain-text messages rather than exceptions, so the
		// caller has to read the text; only "success" means the credentials were stored.
		return new HttpResult(EMimeType.PLAIN, validateAndStoreCredentials(query));
	    } catch (ServiceCallException e) {
		// A communication failure with the remote server is reported the same way, as text.
		return new HttpResult(EMimeType.PLAIN, "Could not communicate with remote server: " + e.getMessage());
	    }
	default:
	    // fall through
	}
	throw new MethodNotSupportedException(query);

    }

    // The checks run in order: connect, resolve the current user, then the admin group. The first
    // failure returns its message and nothing is stored.
    private String validateAndStoreCredentials(HttpQuery query) throws StorageException, ServiceException,
	    ServiceCallException {
	InstanceImportCredentials credentials = (InstanceImportCredentials) parseObjectFromHttp(query,
		InstanceImportCredentials.class);
	ServiceClient client = new ServiceClient();
	ServerDetails serverDetails = credentials.toServerDetails();
	if (!client.canConnect(serverDetails)) {
	    return "Can not connect to server " + credentials.getMelnevoUrl() + "! Invalid URL or account info?";
	}
	User user = client.getCurrentUser(serverDetails);
	if (user == null) {
	    return "User not found!";
	}
	if (!userIsAdmin(user, client, serverDetails)) {
	    return "User is not in an administration group!";
	}
	openInstanceImportIndex().setCredentials(credentials);
	// Only the first stored credentials advance the state; replacing credentials later keeps the
	// progress of any import already done.
	if (currentState() == EInstanceImportState.UNCONFIGURED) {
	    setState(EInstanceImportState.CREDENTIALS_PRESENT);
	}
	return "success";
    }

    private void setState(EInstanceImportState to) throws StorageException {
	// The progress is replaced by a new object that holds only the given state.
	openInstanceImportIndex().setImportProgress(new InstanceImportProgress(to));
    }

    private EInstanceImportState currentState() throws StorageException {
	return openInstanceImportIndex().getImportProgress().getState();
    }

    // Fetches each of the user's groups from the remote server in turn and stops at the first one
    // with the ADMIN role. Groups the server does not return are skipped, and a user with no
    // groups is not an admin.
    private static boolean userIsAdmin(User user, ServiceClient client, ServerDetails serverDetails)
	    throws ServiceCallException {
	for (String groupId : user.getGroupIds()) {
	    UserGroup group = client.getUserGroup(groupId, serverDetails);
	    if (group != null && group.getRole() == ERole.ADMIN) {
		return true;
	    }
	}
	return false;
    }

    private HttpResult processProgress(HttpQuery query) throws ServiceException, StorageException {
	query.checkMethod(EHttpMethod.GET);
	return serializeObjectToHttp(openInstanceImportIndex().getImportProgress(), query);
    }

    private HttpResult processProjects(HttpQuery query) throws ServiceException, StorageException {
	query.checkMethod(EHttpMethod.GET);
	return serializeObjectToHttp(openInstanceImportIndex().getProjectStates(), query);
    }

    // Uses the same global index name that the trigger base opens, which is how the service and
    // the triggers share credentials, progress and project states.
    private InstanceImportIndex openInstanceImportIndex() throws StorageException {
	return openIndexGlobal("instance-import", InstanceImportIndex.class, null);
    }
}
