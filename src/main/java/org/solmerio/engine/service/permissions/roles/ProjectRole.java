/*
 * A role holding project permissions. Assignments attach it either to a single project or globally
 * to all projects. RoleBase stores the name, description and permission set given to either
 * constructor.
 */
package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/**
 * A project role containing project permissions.
 */
@ExportToJavaScript
public class ProjectRole extends RoleBase<EProjectPermission> {

    private static final long serialVersionUID = 1L;

    /** Full constructor */
    public ProjectRole(String readableName, String description, Set<EProjectPermission> permissions) {
        super(readableName, description, permissions);
    }

    /** Full constructor */
    public ProjectRole(String readableName, String description, EProjectPermission... permissions) {
        super(readableName, description, permissions);
    }

}
