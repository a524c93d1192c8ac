package org.solmerio.engine.abap.codeinspector;

/**
 * The fields of a Code Inspector result (the columns of the SCIREST_AD table as exported), with
 * {@link #item} the XML element of one record.
 */
public enum ECodeInspectorResultFields {

	/** The record element. */
	item,

	/** The inspection id. */
	INSPECID,

	/** The inspection version. */
	INSPECVERS,

	/** The user who ran the inspection. */
	CIUSER,

	/** The type of the checked object. */
	OBJTYPE,

	/** The name of the checked object. */
	OBJNAME,

	/** The test (class name of the check). */
	TEST,

	/** The number of errors. */
	ERRCNT,

	/** The consecutive number. */
	CONSECCNT,

	/** The name of the sub-object (include) of the result. */
	SOBJNAME,

	/** The type of the sub-object. */
	SOBJTYPE,

	/** The line. */
	LINE,

	/** The column. */
	COL,

	/** The message kind (see {@link ECodeInspectorMessageType}). */
	KIND,

	/** The message code. */
	CODE,

	/** The first message parameter. */
	PARAM1,

	/** The second message parameter. */
	PARAM2,

	/** The third message parameter. */
	PARAM3,

	/** The fourth message parameter. */
	PARAM4,

	/** The message text, with placeholders for the parameters. */
	TEXT
}
