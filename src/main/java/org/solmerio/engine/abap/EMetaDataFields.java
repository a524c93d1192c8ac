package org.solmerio.engine.abap;

/** The names of the fields in the meta data CSV file. */
public enum EMetaDataFields {

	/** The robot test id of the test case. */
	item,
	
	/**
	 * The date when the test case object was created in the test management center.
	 */
	CDAT,
	
	/**
	 * The date when the test case object was last modified in the test management center.
	 */
	UDAT,
	
	/**
	 * The time when the test case object was last modified in the test management center.
	 */
	UTIME,
	
	/**
	 * The UNAME of the user who last modified the test object in the test management center.
	 */
	UNAM,
	
	/**
	 * The package of the test object in the test management center.
	 */
	DEVCLASS,
	
	/**
	 * The name of the object in the test management center
	 */
	OBJNAME,

	/**
	 * The object type, e.g. XHT0
	 */
	OBJTYPE,
	
	/**
	 * For test steps, this is the test case object name; else, it is the object name.
	 */
	TADIR_OBJNAME,
	
	/**
	 * The RTF page path.
	 */
	PATH,
	
	/**
	 * The (ABAP) program name of the test case as assigned to virtual objects. Used to match auto-generated
	 * Transformations, DTPs and queries to robot tests.
	 */
	PROGNAME,
	
	/**
	 * The ID of the transport request in which this version was released.
	 */
	TR_ID,
	
	/**
	 * The description of the transport request in which this version was released. Format example: "S_TR_ALL New
	 * version table:ztbwc".
	 */
	TR_TEXT;

}
