package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Base class for services working with dashboards.
 */
public abstract class DashboardServiceBase extends SolmeRioServiceBase {

    /** Opens the global {@link DashboardIndex}. */
    protected DashboardIndex openDashboardIndex() throws StorageException {
        // Reads see the head state, and writes are stamped unbranched with the current time. That
        // time is taken once, when this method is called, so every write through the returned
        // index gets the same timestamp.
        return openGlobalIndex(DashboardIndex.class,
                HistoryAccessOption.readHeadWriteTimestampUnbranched(DateUtils.getNow().getTime()));
    }

    /**
     * Checks whether the <em>current</em> user and permissions have the given
     * access rights to the given dashboard. Throws an {@link ServiceException}
     * if not.
     */
    protected void checkDashboardAccess(DashboardDescriptor dashboard, EDashboardAccessRight accessRight)
            throws ServiceException, StorageException {
        // Uses the permissions and user of the request this service is currently handling.
        checkDashboardAccess(dashboard, getPermissions(), getUser(), accessRight);
    }

    /**
     * Returns whether the given user has access to this dashboard with the given
     * access right.
     */
    public static boolean mayAccessDashboard(DashboardDescriptor dashboard, ServicePermissions permissions, User user,
            EDashboardAccessRight accessRight) throws StorageException {
        // Admin dashboard access short-circuits, so the dashboard's own access rules are only
        // consulted for non-admins.
        return permissions.hasAdminDashboardAccess() || dashboard.mayBeAccessedBy(user, permissions, accessRight);
    }

    /**
     * Checks whether the given user has the given access rights to the given
     * dashboard. Throws an {@link ServiceException} if not.
     */
    public static void checkDashboardAccess(DashboardDescriptor dashboard, ServicePermissions permissions, User user,
            EDashboardAccessRight accessRight) throws ServiceException, StorageException {
        // An admin passes whatever access right is requested. Everyone else is judged by
        // mayAccessDashboard.
        if (!permissions.hasAdminDashboardAccess() && !mayAccessDashboard(dashboard, permissions, user, accessRight)) {
            // The message names the user, the dashboard and the missing right.
            throw new UnauthorizedException("User " + user + " has no sufficient access rights for dashboard "
                    + dashboard.name + ". Required: " + accessRight);
        }
    }

    /** Opens the {@link DashboardTemplateIndex}. */
    protected DashboardTemplateIndex openDashboardTemplateIndex() throws StorageException {
        // Unlike the dashboard index, this one is opened without a history access option.
        return openGlobalIndex(DashboardTemplateIndex.class, null);
    }

}
