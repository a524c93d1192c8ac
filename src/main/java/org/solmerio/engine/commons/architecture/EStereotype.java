package org.solmerio.engine.commons.architecture;

/** Stereotype of an architecture component. */
public enum EStereotype {

	/** No stereotype. */
	NONE,

	/** The component is fully connected: its dependencies are not assessed. */
	FULL
}
