package org.solmerio.engine.service.permissions;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/** A combination of a global and an instance role changes */
@ExportToJavaScript
public class GlobalAndInstanceRoleChange {

	/** The change of the global roles. */
	public final RoleChange globalChange;

	/** The change of the instance roles. */
	public final RoleChange instanceChange;

	/** Constructor. */
	public GlobalAndInstanceRoleChange(RoleChange globalChange, RoleChange instanceChange) {
		// Both changes are stored as given, with no null check.
		this.globalChange = globalChange;
		this.instanceChange = instanceChange;
	}
}
