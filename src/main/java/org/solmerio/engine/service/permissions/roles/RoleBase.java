/*
 * Shared base for global and project roles that stores a name, a description and a permission set.
 * It is Serializable, and the permission set is exported to JavaScript as a string array.
 */
package org.solmerio.engine.service.permissions.roles;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.engine.index.shared.js_export.ExportAsType;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A role containing permissions.
 */
public abstract class RoleBase<T> implements IRole<T>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The readable name of this role. */
	private final String readableName;

	/** The description of this role. */
	private final String description;

	/** The permissions this role contains. */
	@ExportAsType("!Array<string>")
	private final Set<T> permissions;

	protected RoleBase(String readableName, String description, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The set is kept by reference and returned as-is by getPermissions, so changes made
		// through either the caller's set or the returned set alter the role.
		this.permissions = permissions;
	}

	/**
	 * The array is converted by CollectionUtils.asHashSet before delegating to the set
	 * constructor.
	 */
	protected RoleBase(String readableName, String description, T[] permissions) {
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Set<T> getPermissions() {
		return permissions;
	}
}
