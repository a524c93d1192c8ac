package org.solmerio.engine.commons.architecture;

/** Type of a dependency policy between architecture components. */
public enum EPolicyType {

	/** Dependencies are allowed. */
	ALLOW,

	/** Dependencies are forbidden. */
	DENY,

	/** Dependencies are tolerated, but each must be listed explicitly. */
	TOLERATE_EXPLICIT
}
