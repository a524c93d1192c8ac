/*
 * Actions a basic role can grant on one object of a scope, each with a display label.
 */
package org.solmerio.engine.service.permissions.roles;

/**
 * Basic permissions for various scopes.
 */
public enum EBasicPermission {

    VIEW("View"), EDIT("Edit"), DELETE("Delete"), EDIT_ROLES("Assign Roles");

    public final String readableName;

    private EBasicPermission(String readableName) {
        this.readableName = readableName;
    }

}
