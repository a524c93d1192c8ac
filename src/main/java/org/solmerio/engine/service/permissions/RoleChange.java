package org.solmerio.engine.service.permissions;

import java.util.Set;

import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** The role changes for either the global, project or instance role */
public class RoleChange {

	/** The role assignments to add. */
	public final Set<RoleAssignment> addedRoles;

	/** The role assignments to remove. */
	public final Set<RoleAssignment> removedRoles;

	/** Constructor */
	public RoleChange(Set<RoleAssignment> addedRoles,
			Set<RoleAssignment> removedRoles) {
		this.addedRoles = addedRoles;
		this.removedRoles = removedRoles;
	}

	/**
	 * Constructor, which takes a single subject and a role name for an added
	 * role assignment.
	 */
	public RoleChange(ISubject subject, String roleName) {
		// Builds an add-only change holding one assignment, with the subject's type and id taken
		// from the subject.
		this(CollectionUtils.asHashSet(new RoleAssignment(
				subject.getSubjectType(), subject.getSubjectId(), roleName)),
				CollectionUtils.emptySet());
	}

	/**
	 * Constructor, which takes no initial changes.
	 */
	public RoleChange() {
		// Builds an empty change, for which hasChange returns false.
		this(CollectionUtils.emptySet(), CollectionUtils.emptySet());
	}

	/**
	 * Determines whether this is an actual change or an empty change that has
	 * no effect.
	 */
	public boolean hasChange() {
		// True if anything is added or removed. Both sets must be non-null.
		return addedRoles.size() > 0 || removedRoles.size() > 0;
	}

	/** Returns the removed and added roles. */
	@Override
	public String toString() {
		return "Removed roles: " + removedRoles + " Added roles: " + addedRoles;
	}

}
