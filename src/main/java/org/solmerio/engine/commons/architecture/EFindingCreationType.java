package org.solmerio.engine.commons.architecture;

/** Which findings the architecture assessment creates. */
public enum EFindingCreationType {

	/** No findings. */
	NONE,

	/** Findings for violations. */
	VIOLATIONS,

	/** Findings for violations and for types matched by no component (orphans). */
	VIOLATIONS_ORPHANS
}
