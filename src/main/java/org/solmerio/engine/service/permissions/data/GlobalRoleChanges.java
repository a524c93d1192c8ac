package org.solmerio.engine.service.permissions.data;

import java.util.Map;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.service.permissions.RoleChange;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/**
 * Changes for global roles
 */
@ExportToJavaScript
public class GlobalRoleChanges {

    /** Change for global roles */
    public final RoleChange globalRolesChange;

    /** Change for global project roles */
    public final RoleChange globalProjectRolesChange;

    /** Changes for the basic global roles (by scope) */
    public final Map<EBasicPermissionScope, RoleChange> globalBasicRoleChangesByScope;

    /**
     * The map is stored as the same instance, not copied, so later changes to it show through this
     * object.
     */
    public GlobalRoleChanges(RoleChange globalRolesChange, RoleChange globalProjectRolesChange, Map<EBasicPermissionScope, RoleChange> globalBasicRoleChangesByScope) {
        this.globalRolesChange = globalRolesChange;
        this.globalProjectRolesChange = globalProjectRolesChange;
        this.globalBasicRoleChangesByScope = globalBasicRoleChangesByScope;
    }
}
