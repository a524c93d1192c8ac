package org.solmerio.engine.service.permissions.data;

import java.util.Set;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.service.permissions.roles.GlobalRole;

/**
 * Global roles and global role assignments of one subject.
 */
@ExportToJavaScript
public class GlobalRolesWithAssignments {

    /** The global roles in the schema. */
    public final Set<GlobalRole> globalRoles;

    /** The names of all global roles which are assigned to the subject. */
    public final Set<String> globalRoleAssignments;

    /** Full constructor */
    public GlobalRolesWithAssignments(Set<GlobalRole> globalRoles, Set<String> globalRoleAssignments) {
        // Both sets are stored as given. Assignments hold role names, while globalRoles holds the
        // role objects of the schema.
        this.globalRoles = globalRoles;
        this.globalRoleAssignments = globalRoleAssignments;
    }

}
