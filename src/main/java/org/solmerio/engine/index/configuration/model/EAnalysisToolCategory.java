package org.solmerio.engine.index.configuration.model;

/** Categories of analysis tools. */
public enum EAnalysisToolCategory {

	/** Static analysis of source code. */
	STATIC_SOURCE_CODE_ANALYSIS,

	/** Static analysis of byte code. */
	STATIC_BYTE_CODE_ANALYSIS,

	/** Test coverage. */
	TEST_COVERAGE,

	/** Compiler warnings. */
	COMPILER_WARNINGS,

	/** The internal analyses of the server. */
	INTERNAL
}
