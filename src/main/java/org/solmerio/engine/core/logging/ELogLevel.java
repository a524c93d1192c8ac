package org.solmerio.engine.core.logging;

/** Log levels, from the most to the least severe. */
public enum ELogLevel {

	/** Logs nothing. */
	OFF,

	/** Fatal errors. */
	FATAL,

	/** Errors. */
	ERROR,

	/** Warnings. */
	WARN,

	/** Information. */
	INFO,

	/** Debug output. */
	DEBUG
}
