package com.melnevo.service.dashboard;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.service.permissions.PermissionSummary;
import org.solmerio.engine.service.shared.data.User;

/**
 * This class holds information about the current user.
 */
@ExportToJavaScript
public class PerspectiveContextUserInfo {

    /**
     * The current user.
     */
    public final User currentUser;

    /**
     * The current user's options.
     */
    public final Map<String, IOption> userOptions;

    /**
     * The current user's permissions.
     */
    public final PermissionSummary permissionSummary;

    /**
     * The perspective names the current user is allowed to access.
     */
    public final List<String> allowedPerspectivePageNames;

    /**
     * Constructor.
     */
    public PerspectiveContextUserInfo(User currentUser, Map<String, IOption> userOptions, List<String> allowedPerspectivePageNames,
                                      PermissionSummary permissionSummary) {
        // The parameter order (page names before the permission summary) differs from the field
        // order. All references are stored as given.
        this.currentUser = currentUser;
        this.userOptions = userOptions;
        this.allowedPerspectivePageNames = allowedPerspectivePageNames;
        this.permissionSummary = permissionSummary;
    }
}
