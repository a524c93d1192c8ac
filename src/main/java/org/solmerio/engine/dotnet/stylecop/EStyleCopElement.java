package org.solmerio.engine.dotnet.stylecop;

/** The XML elements of a StyleCop violations report. */
public enum EStyleCopElement {

	/** The root element. */
	StyleCopViolations,

	/** One violation. */
	Violation
}
