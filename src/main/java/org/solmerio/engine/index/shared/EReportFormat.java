package org.solmerio.engine.index.shared;

/** The formats of the reports of external analysis tools (findings, coverage, tests, issues) the server reads. */
public enum EReportFormat {

	/** Reports in the ASTREE format. */
	ASTREE,

	/** Reports in the BULLSEYE format. */
	BULLSEYE,

	/** Reports in the CLANG format. */
	CLANG,

	/** Reports in the COBERTURA format. */
	COBERTURA,

	/** Reports in the CPPCHECK format. */
	CPPCHECK,

	/** Reports in the CS_COMPILER_WARNING format. */
	CS_COMPILER_WARNING,

	/** Reports in the CTC format. */
	CTC,

	/** Reports in the DOT_COVER format. */
	DOT_COVER,

	/** Reports in the FINDBUGS format. */
	FINDBUGS,

	/** Reports in the FXCOP format. */
	FXCOP,

	/** Reports in the GCOV format. */
	GCOV,

	/** Reports in the ISSUE_CSV format. */
	ISSUE_CSV,

	/** Reports in the ISTANBUL format. */
	ISTANBUL,

	/** Reports in the JACOCO format. */
	JACOCO,

	/** Reports in the JUNIT format. */
	JUNIT,

	/** Reports in the LCOV format. */
	LCOV,

	/** Reports in the MODEL_ADVISOR format. */
	MODEL_ADVISOR,

	/** Reports in the MS_COVERAGE format. */
	MS_COVERAGE,

	/** Reports in the MS_TEST format. */
	MS_TEST,

	/** Reports in the PCLINT format. */
	PCLINT,

	/** Reports in the PYLINT format. */
	PYLINT,

	/** Reports in the ROSLYN format. */
	ROSLYN,

	/** Reports in the SAP_CODE_INSPECTOR format. */
	SAP_CODE_INSPECTOR,

	/** Reports in the SIMPLE format. */
	SIMPLE,

	/** Reports in the SPCOP format. */
	SPCOP,

	/** Reports in the TESTWISE_COVERAGE format. */
	TESTWISE_COVERAGE,

	/** Reports in the TEST_LIST format. */
	TEST_LIST,

	/** Reports in the VS_COVERAGE format. */
	VS_COVERAGE,

	/** Reports in the XR_BABOON format. */
	XR_BABOON,

	/** Reports in the XUNIT format. */
	XUNIT
}
