package org.solmerio.engine.abap;

/** The types of ABAP objects. */
public enum EAbapObjectType {

	/** Program. */
	PROG,

	/** Class. */
	CLAS,

	/** Interface. */
	INTF,
	
	/** Function group. */
	FUGR,
	
	/** Enhancement. */
	ENHO,

}
