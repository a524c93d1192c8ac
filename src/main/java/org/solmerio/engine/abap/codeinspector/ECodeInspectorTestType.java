package org.solmerio.engine.abap.codeinspector;

/**
 * The Code Inspector tests (named by their check classes) and whether their results point to a
 * line of the checked include.
 */
public enum ECodeInspectorTestType {

	/** The extended program check (SLIN). */
	CL_CI_TEST_EXTENDED_CHECK(true),

	/** The syntax check. */
	CL_CI_TEST_SYNTAX_CHECK(true),

	/** Rounding of calculations. */
	CL_CI_TEST_ROUND(true),

	/** Changes of system tables. */
	CL_CI_TEST_SYSTAB(true),

	/** Table accesses in loops. */
	CL_CI_TEST_SELECT_TAW(true),

	/** Nested database accesses. */
	CL_CI_TEST_IMUD_NESTED(true),

	/** The free text search. */
	CL_CI_TEST_FREE_SEARCH(true),

	/** The naming conventions of objects. */
	CL_CI_TEST_ABAP_NAMING_NEW(false),

	/** A test not known here: its results are taken as results for the whole object. */
	UNKNOWN_TEST(false);

	/** Whether the results point to lines. */
	private final boolean lineResults;

	/** Constructor. */
	private ECodeInspectorTestType(boolean lineResults) {
		this.lineResults = lineResults;
	}

	/** Returns the test of the given name, or {@link #UNKNOWN_TEST}. */
	public static ECodeInspectorTestType valueOfOrUnkown(String name) {
		for (ECodeInspectorTestType type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return UNKNOWN_TEST;
	}

	/** Returns whether this is the extended program check. */
	public boolean isExtendedCheck() {
		return this == CL_CI_TEST_EXTENDED_CHECK;
	}

	/** Returns whether a result with the given message code points to a line. */
	public boolean isLineIssue(String messageCode) {
		return lineResults && messageCode != null;
	}
}
