package org.solmerio.engine.service.shared.data;

/** The tools that users and groups are authenticated with or imported from. */
public enum EAuthenticationTool {

	/** Users and groups managed by this server. */
	MELNEVO,

	/** An LDAP server. */
	LDAP,

	/** A Crowd server. */
	CROWD,

	/** A TFS server. */
	TFS,

	/** GitHub. */
	GITHUB;

	/** Returns whether users and groups of this tool are imported from an external directory. */
	public boolean isExternal() {
		return this == LDAP || this == TFS;
	}
}
