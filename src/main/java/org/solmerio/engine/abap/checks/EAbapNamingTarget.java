package org.solmerio.engine.abap.checks;

/**
 * The objects an ABAP naming rule applies to: all objects, one object type (named like
 * {@link org.solmerio.engine.abap.EAbapObjectType}) or the function modules of function groups.
 */
public enum EAbapNamingTarget {

	/** All objects. */
	ALL,

	/** Programs. */
	PROG,

	/** Classes. */
	CLAS,

	/** Interfaces. */
	INTF,

	/** Function groups. */
	FUGR,

	/** Enhancement implementations. */
	ENHO,

	/** Function modules (their names, in function groups). */
	FUMO
}
