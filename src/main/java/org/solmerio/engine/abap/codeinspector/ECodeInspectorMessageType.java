package org.solmerio.engine.abap.codeinspector;

/** The kinds of Code Inspector messages. */
public enum ECodeInspectorMessageType {

	/** Error. */
	E,

	/** Warning. */
	W,

	/** Information. */
	N,

	/** Other (e.g. an exception from the check). */
	O
}
