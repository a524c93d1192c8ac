package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

/**
 * A role containing some kind of permissions.
 */
public interface IRole<T> {

	/** The readable name of the role. */
	String getReadableName();

	/** The description of the role. */
	String getDescription();

	/** The permissions contained in the role. */
	Set<T> getPermissions();
}
