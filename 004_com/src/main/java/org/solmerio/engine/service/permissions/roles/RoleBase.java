package org.solmerio.engine.service.permissions.roles;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base implementation for roles in the permission system of SolmeRio.
 * 
 * @param <T>
 *            The permission type which is assigned for this role. Only a set of
 *            permissions defined in the type should be allowed for this role.
 */
public abstract class RoleBase<T> implements IRole<T>, Serializable {

	/** Used for java serialization. */
	private static final long serialVersionUID = 1L;

	/** The name which is presented to a user in the UI. */
	private final String readableName;

	/** A readable description of the permission. Shown in the UI. */
	private final String description;

	/** List of related set permissions. */
	private final Set<T> permissions;

	/** Creates the role. */
	protected RoleBase(String readableName, String description,
			Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The set is stored by reference, with no copy and no null check. getPermissions returns
		// this same instance, so whoever holds it can change the role.
		this.permissions = permissions;
	}

	/**
	 * Constructs the permission. See {@link #RoleBase(String, String, Set)}.
	 * This constructor simplifies the way of setting the related permissions.
	 */
	protected RoleBase(String readableName, String description,
			T[] permissions) {
		// The array becomes a hash set, so the order of the given permissions is lost and
		// duplicates are dropped.
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<T> getPermissions() {
		return permissions;
	}

}
