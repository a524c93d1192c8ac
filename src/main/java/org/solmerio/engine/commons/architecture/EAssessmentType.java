package org.solmerio.engine.commons.architecture;

/** Assessment of a dependency or policy against the architecture. */
public enum EAssessmentType {

	/** Conforms to the architecture. */
	VALID,

	/** Violates the architecture. */
	INVALID,

	/** An allowing policy that no dependency uses. */
	UNNECESSARY
}
