/*
 * Fixed roles for the basic scopes, ordered from Viewer (view only) through Editor (view and edit)
 * to Owner. Gson reads and writes each constant by its readable name rather than its constant
 * name.
 */
package org.solmerio.engine.service.permissions.roles;

import java.util.EnumSet;
import java.util.Set;

import com.google.gson.annotations.SerializedName;

/**
 * Roles for various scopes.
 */
public enum EBasicRole implements IRole<EBasicPermission> {
    @SerializedName("Viewer")
    VIEWER("Viewer", EnumSet.of(EBasicPermission.VIEW)),
    @SerializedName("Editor")
    EDITOR("Editor", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),
    @SerializedName("Owner")
    OWNER("Owner", EnumSet.allOf(EBasicPermission.class));

    /** The readable name of this role. */
    private final String readableName;

    /**
     * This EnumSet is handed out unchanged by getPermissions. A caller that modifies the returned
     * set changes the role for every user.
     */
    private final EnumSet<EBasicPermission> permissions;

    EBasicRole(String readableName, EnumSet<EBasicPermission> permissions) {
        this.readableName = readableName;
        this.permissions = permissions;
    }

    @Override
    public String getReadableName() {
        return readableName;
    }

    @Override
    public String getDescription() {
        // Basic roles have no description, so callers must handle null here.
        return null;
    }

    @Override
    public Set<EBasicPermission> getPermissions() {
        return permissions;
    }

}
