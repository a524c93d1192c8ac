package org.solmerio.engine.service.shared.data;

/** The roles of user groups in the role model before roles became configurable. */
public enum ERole {

	/** May view a project. */
	DEVELOPER,

	/** May view a project, create baselines and manage tasks. */
	PROJECT_LEAD,

	/** May upload external analysis data and trigger commit hooks. */
	BUILD,

	/** May in addition configure projects and view the system status. */
	PROJECT_ADMIN,

	/** May do everything. */
	ADMIN
}
