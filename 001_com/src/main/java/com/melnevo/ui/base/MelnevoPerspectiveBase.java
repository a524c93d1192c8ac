/*
 * Renders the HTML page for one perspective. The parent class builds the page skeleton, and
 * addBody adds a script that calls the perspective's start function with a context object.
 * createContext collects three groups of data: user data (options, names of allowed perspective
 * pages, permission summary), project data (infos of visible projects, access info, state) and
 * server data (admin contact, instance name, worker count). Subclasses pick the perspective
 * through getPerspectiveType, and init must set info before process runs.
 */
package com.melnevo.ui.base;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.service.dashboard.PerspectiveContext;
import com.melnevo.service.dashboard.PerspectiveContextProjectsInfo;
import com.melnevo.service.dashboard.PerspectiveContextMelnevoInfo;
import com.melnevo.service.dashboard.PerspectiveContextUserInfo;
import com.melnevo.service.dashboard.PerspectiveContextUtils;
import com.melnevo.service.user.UserService;
import com.melnevo.ui.EMelnevoPerspective;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Common base class for all Melnevo perspectives. Each perspective is
 * described by an entry in {@link EMelnevoPerspective}.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "This service returns the basic HTML for displaying a Melnevo perspective.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "a HTML page",
		description = "Returns the basic HTML for the perspective.")
public abstract class MelnevoPerspectiveBase extends MelnevoPageWithJavascriptBase {

	/** {@inheritDoc} */
	@Override
	protected String getJavaScriptEntryPoint() {
		// Both the compiled script and the start call in addBody take their names from the same
		// perspective type, so they stay consistent.
		return getPerspectiveType().getJavaScriptEntryPoint();
	}

	/** {@inheritDoc} */
	@Override
	protected String getResourceName() {
		return getPerspectiveType().getJavaScriptName();
	}

	/**
	 * The {@link EMelnevoPerspective perspective} type which determines the content of
	 * the perspective page
	 */
	protected abstract EMelnevoPerspective getPerspectiveType();

	@Override
	protected void addBody(HTMLWriter writer) throws StorageException {
		// The called function is the entry point followed by DEFAULT_START_FUNCTION, so an entry
		// point E becomes E.start. createContext runs here while the body is written, so a
		// StorageException from any index lookup aborts the whole page.
		writer.insertJavaScript(
				javaScriptCall(getPerspectiveType().getJavaScriptEntryPoint() + DEFAULT_START_FUNCTION,
						createContext()));
	}

	private String getAdminContactUrl() throws StorageException {
		return AdminContactUrlOption.getAdministratorContactInformation(info.getGlobalStorageSystem());
	}

	/**
	 * Provide additional data that is used in the perspective, such as the
	 * current user, its options and allowed perspectives, the visible projects
	 * and general server information. The result is passed to the
	 * {@code start} function on the client side.
	 */
	protected PerspectiveContext createContext() throws StorageException {
		User currentUser = info.getUser();
		// Called before the user object is embedded in the context that goes into the page script.
		UserService.preventAuthLeakage(currentUser);

		PerspectiveContextUserInfo userInfo = new PerspectiveContextUserInfo(currentUser,
				getUserOptions(currentUser), collectAllowedPerspectivesNames(),
				info.getPermissions().createPermissionSummary());
		PerspectiveContextProjectsInfo projectsInfo = new PerspectiveContextProjectsInfo(getProjectInfos(),
				info.getPermissions().getProjectAccessInfo(),
				PerspectiveContextUtils.getProjectsState(info));
		// The admin contact is read from the global storage system, so this step can also throw
		// StorageException.
		PerspectiveContextMelnevoInfo melnevoInfo = new PerspectiveContextMelnevoInfo(getAdminContactUrl(),
				info.getServerConfiguration().getInstanceName(), info.getServerConfiguration().getNumWorkers());
		return new PerspectiveContext(userInfo, projectsInfo, melnevoInfo);
	}

	private List<ProjectInfo> getProjectInfos() throws StorageException {
		ProjectIndex index = (ProjectIndex) info.getGlobalStorageSystem()
				.openGlobalIndex(ProjectIndex.class, null);
		// Only the ids of projects visible to the current user are looked up, so hidden projects
		// never reach the client. The array round trip yields a fixed-size List, and its order
		// follows the order getValues returns.
		return Arrays.asList(index.getValues(new ArrayList<>(info.getPermissions().getVisibleProjectsIds()))
				.toArray(new ProjectInfo[0]));
	}

	private Map<String, IOption> getUserOptions(User currentUser) throws StorageException {
		UserOptionIndex optionIndex = (UserOptionIndex) info.getGlobalStorageSystem()
				.openGlobalIndex(UserOptionIndex.class, null);
		// Options are looked up by username through the registry, which reads the user option
		// index.
		return UserOptionRegistry.getInstance().getOptions(currentUser.getUsername(), optionIndex);
	}

	/**
	 * Collects the page names of the perspectives allowed for the user in the
	 * current context.
	 */
	private List<String> collectAllowedPerspectivesNames() throws StorageException {
		List<String> allowedPerspectivePageNames = new ArrayList<>();
		// The result follows the registry's order. A perspective is kept only if its visibility
		// check passes for the current permissions, and its page name is its simple name plus
		// ".html".
		for (MelnevoPerspectiveDescriptor perspective : MelnevoPerspectiveRegistry.getInstance()
				.getPerspectives()) {
			if (perspective.isUserVisible(info.getPermissions())) {
				allowedPerspectivePageNames.add(perspective.getPage());
			}
		}
		return allowedPerspectivePageNames;
	}

}
