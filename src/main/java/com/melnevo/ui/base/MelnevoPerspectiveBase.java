/*
 * Serves the HTML page for one perspective by filling the page base with that perspective's
 * details. Its entry point and script name come from the perspective type the subclass returns.
 * The body is one call to the entry point's start function, whose argument is a PerspectiveContext
 * built per request from the service info set by init. That context bundles the user, project
 * state and infos, permissions, the visible perspective pages, the user's options, the admin
 * contact, license data, enabled feature toggles and the instance name.
 */
package com.melnevo.ui.base;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.service.dashboard.PerspectiveContext;
import com.melnevo.service.dashboard.PerspectiveContextUtils;
import com.melnevo.service.project.ProjectsState;
import com.melnevo.service.user.UserService;
import com.melnevo.ui.EMelnevoPerspective;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.license.LicenseInfoService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.html.HTMLWriter;

/** Generic {@link ISolmeRioService} for laying out a Melnevo perspective. */
@ASolmeRioServiceType(ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "This service returns the basic HTML for displaying a Melnevo perspective.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a HTML page", description = "Returns the basic HTML for the perspective.")
public abstract class MelnevoPerspectiveBase extends MelnevoPageWithJavascriptBase {

	/**
	 * Both entry point and resource name follow the perspective type, so a subclass only needs to
	 * return its perspective.
	 */
	@Override
	protected String getJavaScriptEntryPoint() {
		return getPerspectiveType().getJavaScriptEntryPoint();
	}

	@Override
	protected String getResourceName() {
		return getPerspectiveType().getJavaScriptName();
	}


    /** Returns the perspective of this service */
    protected abstract EMelnevoPerspective getPerspectiveType();
    /** Adds the body content of the HTML document. */
    @Override
	protected void addBody(HTMLWriter writer) throws StorageException {
        // The ".start" suffix matches the start function exported by the page base, and the
        // context is passed as the call's only argument.
        writer.insertJavaScript(javaScriptCall(getPerspectiveType().getJavaScriptEntryPoint() + ".start",
                createContext()));
    }

    /** Retrieves the admin contact url. */
    private String getAdminContactUrl() throws StorageException {
        // Read from the global storage on every request.
        return AdminContactUrlOption.getAdministratorContactInformation(info.getGlobalStorageSystem());
    }

    /**
     * Every piece of the context is read anew for each request, and the user comes from the
     * service info set by init.
     */
    protected PerspectiveContext createContext() throws StorageException {
        User currentUser = info.getUser();
        // Applied to the user before the user object is put into the context that is written into
        // the page.
        UserService.preventAuthLeakage(currentUser);
        ProjectsState projectsState = PerspectiveContextUtils.getProjectsState(info);

        // The arguments are positional, so their order must match the PerspectiveContext
        // constructor.
        return new PerspectiveContext(currentUser, projectsState, getProjectInfos(),
                info.getPermissions().getProjectAccessInfo(), info.getPermissions().getPermissionSummary(),
                collectAllowedPerspectivesNames(), getUserOptions(currentUser), getAdminContactUrl(),
                createLicenseInfo(), getEnabledFeatureToggles(), info.getServerConfiguration().getInstanceName());
    }

    /** Returns the set of enabled {@link EFeatureToggle}s. */
    private static Set<EFeatureToggle> getEnabledFeatureToggles() {
        // Checked on each call, so the result follows the toggles' current state.
        return Stream.of(EFeatureToggle.values())
                .filter(EFeatureToggle::isEnabled)
                .collect(Collectors.toSet());
    }

    /** Provides information about all projects the user can access. */
    private List<ProjectInfo> getProjectInfos() throws StorageException {
        // Only projects whose ids the user's permissions mark as visible are looked up. The id
        // collection is copied into a list first.
        ProjectIndex projectIndex = info.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
        return Arrays
                .asList(projectIndex.getValues(new ArrayList<>(info.getPermissions().getVisibleProjectsIds()))
                        .toArray(new ProjectInfo[0]));
    }

    /** Constructs and returns the license info. */
    private static LicenseInfoService.LicenseInfo createLicenseInfo() {
        // License, location and errors are each fetched through the license manager singleton.
        return new LicenseInfoService.LicenseInfo(LicenseManager.getInstance().getLicense(),
                LicenseManager.getInstance().getLicenseLocation(),
                LicenseManager.getInstance().getErrors());
    }

    /** Collects and returns all options of the current user. */
    private Map<String, IOption> getUserOptions(User user) throws StorageException {
        UserOptionIndex userOptionIndex = info.getGlobalStorageSystem()
                .openGlobalIndex(UserOptionIndex.class, null);
        // Options are looked up by user name in the global user option index.
        return UserOptionRegistry.getInstance().getOptions(user.getUsername(), userOptionIndex);
    }

    /** Collects the names of all {@link MelnevoPerspectiveDescriptor}s that the user can view. */
    private List<String> collectAllowedPerspectivesNames() throws StorageException {
        List<String> allowedPerspectivePageNames = new ArrayList<>();
        // Keeps the registry's order and adds the page name of each perspective whose visibility
        // check passes for the current permissions.
        for (MelnevoPerspectiveDescriptor perspective : MelnevoPerspectiveRegistry.getInstance()
                .getPerspectives()) {
            if (perspective.isUserVisible(info.getPermissions())) {
                allowedPerspectivePageNames.add(perspective.getPage());
            }
        }
        return allowedPerspectivePageNames;
    }

}
