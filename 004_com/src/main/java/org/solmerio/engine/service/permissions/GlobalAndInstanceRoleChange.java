package org.solmerio.engine.service.permissions;

/** A change in global and instance roles. */
public class GlobalAndInstanceRoleChange {

	/** A change in global roles. */
	public final RoleChange globalChange;

	/** A change in instance roles. */
	public final RoleChange instanceChange;

	/** Constructor. */
	public GlobalAndInstanceRoleChange(RoleChange globalChange,
			RoleChange instanceChange) {
		// Both changes are stored as given, and neither is checked for null here.
		this.globalChange = globalChange;
		this.instanceChange = instanceChange;

	}

}
