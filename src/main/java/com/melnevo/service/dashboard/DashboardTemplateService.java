package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.UserResolvedDashboardTemplateDescriptor;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for managing (i.e. CRUD) of dashboard templates.
 * The element type managed are {@link DashboardTemplateDescriptor} instances.
 */
@ASolmeRioService(id = "dashboard-templates", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for managing (i.e. CRUD) of dashboard templates."
        + "The element type managed are DashboardTemplateDescriptor instances.")
public class DashboardTemplateService extends ElementListServiceBase<DashboardTemplateDescriptor> {

    /**
     * Pattern used to replace projects of a dashboard when storing it in the
     * template index.
     */
    private static final String JSON_PROJECT_PATTERN = "(\"project\":\\s*\")(.*?)(\")";

    /**
     * Pattern used to replace path of a dashboard project when storing it in
     * the template index.
     */
    private static final String JSON_PATH_PATTERN = "(\"path\":\\s*\")(.*?)(\")";

    /** The dashboard template index. */
    private DashboardTemplateIndex dashboardTemplateIndex;

    /** Lookup used to resolve user aliases of template owners. */
    private UserAliasLookup userAliasLookup;

    /** Constructor. */
    public DashboardTemplateService() {
        super(DashboardTemplateDescriptor.class);
    }

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // Both fields are reset on every request before delegating. The element methods below read
        // them, so super.process must only run after these assignments.
        userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
        dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class, null);
        return super.process(query);
    }

    @Override
    protected DashboardTemplateDescriptor getElement(String templateName, HttpQuery query) throws StorageException {
        // Returns null when no template is stored under this name. Found templates are wrapped so
        // their owner is resolved through the alias lookup.
        DashboardTemplateDescriptor template = dashboardTemplateIndex.getValue(templateName);
        if (template != null) {
            return new UserResolvedDashboardTemplateDescriptor(template, userAliasLookup);
        }
        return template;
    }

    /** Returns the names of all stored templates. */
    protected String[] listElementNames() throws StorageException {
        // Lists the stored keys, which are the templates' qualified names.
        return CollectionUtils.toArray(dashboardTemplateIndex.getAllKeys(), String.class);
    }

    @Override
    protected DashboardTemplateDescriptor[] listElements() throws StorageException {
        // Takes only the stored values and resolves owners for all of them, as getElement does for
        // a single one.
        return CollectionUtils.toArray(UserResolvedDashboardTemplateDescriptor
                .resolveUsers(dashboardTemplateIndex.getAllEntries().extractSecondList(), userAliasLookup),
                DashboardTemplateDescriptor.class);
    }

    /** {@inheritDoc} */
    @Override
    protected void deleteElement(DashboardTemplateDescriptor elementName, HttpQuery query) throws StorageException {
        // Removes the entry by the qualified name of the given descriptor.
        dashboardTemplateIndex.removeValue(elementName.getQualifiedName());
    }

    /** {@inheritDoc} */
    @Override
    protected void updateElement(DashboardTemplateDescriptor elementName, DashboardTemplateDescriptor element,
            HttpQuery query) throws StorageException {
        // The owner is overwritten with the current user on every update. An admin editing someone
        // else's template becomes its owner.
        element.owner = getUser().getUsername();
        // Project names and paths are replaced before storing, so stored templates never keep the
        // concrete values.
        element.descriptorJSON = insertProjectPlaceholders(element.descriptorJSON);
        // Stored under the key of elementName, not of the new element.
        dashboardTemplateIndex.setValue(elementName.getQualifiedName(), element);
    }

    /**
     * Replaces the project names in the given dashboard descriptor with
     * placeholder values in order to make it usable as a generic template.
     */
    /* package */static String insertProjectPlaceholders(String originalDashboardDescription) {
        // Non-greedy match up to the next quote; whitespace is allowed only after the colon. For
        // example, {"project": "foo", "path": "src/a"} becomes {"project": "<PROJECT>", "path":
        // "<PATH>"}. Every occurrence is replaced, not just the first.
        String newDashboardDescription = originalDashboardDescription.replaceAll(JSON_PROJECT_PATTERN, "$1<PROJECT>$3");
        return newDashboardDescription.replaceAll(JSON_PATH_PATTERN, "$1<PATH>$3");
    }

    /** Throws an exception if the current user cannot change this dashboard. */
    protected void checkPermission(String dashboardTemplateName) throws StorageException, ServiceException {
        // Runs before the admin bypass, so admins are held to the same name check. The returned
        // owner is not used.
        DashboardService.checkDashboardNameAndReturnOwner(dashboardTemplateName);
        if (getPermissions().hasGlobalPermission(EGlobalPermission.ADMIN_DASHBOARDS)) {
            // admins may do everything
            return;
        }

        // A name with no stored template passes, since there is no owner to compare.
        DashboardTemplateDescriptor existingElement = dashboardTemplateIndex.getValue(dashboardTemplateName);
        if (existingElement != null && !existingElement.owner.equals(getUser().getUsername())) {
            // A non-owner gets a not-found error rather than an unauthorized one.
            throw new ServiceNotFoundException("User " + getUser() + " is not owner of template " + existingElement.name);
        }
    }

    /** We require no permissions to list or get all dashboard templates. */
    protected void checkGetAllPermissions() {
        // we require no permissions
    }

    /** We require no permissions to list or get all dashboard templates. */
    @Override
    protected void checkGetPermissions(DashboardTemplateDescriptor currentValue) {
        // we require no permissions
    }

    /**
     * The current user must be owner of the deleted template to delete it.
     * Global admins are exempted from this rule.
     */
    @Override
    protected void checkDeletePermissions(DashboardTemplateDescriptor currentValue) throws StorageException,
            ServiceException {
        // Deleting follows the same owner-or-admin rule as editing.
        checkPermission(currentValue.getQualifiedName());
    }

    /**
     * The current user must be owner of the changed template to modify it.
     * Global admins are exempted from this rule.
     */
    @Override
    protected void checkEditPermissions(DashboardTemplateDescriptor currentValue) throws StorageException,
            ServiceException {
        // Checked by the qualified name of the current value, the same key used for storing.
        checkPermission(currentValue.getQualifiedName());
    }

    /** We require no permissions to create new templates. */
    protected void checkCreatePermissions() {
        // we require no permissions
    }

    /** No permissions are created for new templates. */
    @Override
    protected void createPermissions(DashboardTemplateDescriptor newElement) {
        // nothing to do here
    }

    /** {@inheritDoc} */
    @Override
    protected void createElement(DashboardTemplateDescriptor newElement, HttpQuery query) throws StorageException {
        // Creation needs no permission, and the creator always becomes the owner, whatever owner
        // the request carried.
        newElement.owner = getUser().getUsername();
        newElement.descriptorJSON = insertProjectPlaceholders(newElement.descriptorJSON);
        // Stored under the new element's qualified name after placeholders are inserted, as in
        // updateElement.
        dashboardTemplateIndex.setValue(newElement.getQualifiedName(), newElement);
    }
}
