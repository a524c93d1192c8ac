package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

/**
 * The kinds of taint sinks the taint analysis recognizes. Each type gets its own finding group (see
 * TaintAnalysisConfiguration#getFindingGroupName) and may have its own sanitizers.
 */
public enum ETaintSinkType {

	/** Tainted values in (dynamic or native) SQL statements. */
	SQL_INJECTION("A tainted value is used in a dynamic or native SQL statement."),

	/** Tainted values that select the data a database statement accesses. */
	USER_DEPENDENT_DB_ACCESS("A tainted value determines which database entries are accessed."),

	/** Tainted values naming the code that is executed (generic calls, dynamic creation, SUBMIT). */
	GENERIC_MODULE_EXECUTION("A tainted value determines which code is executed."),

	/** Tainted values in generated or read/inserted ABAP code. */
	ABAP_COMMAND_INJECTION("A tainted value is injected into ABAP code."),

	/** Tainted values in operating system commands. */
	OS_COMMAND("A tainted value is used in an operating system command."),

	/** Tainted values naming a file or directory. */
	FILENAME("A tainted value determines which file or directory is accessed."),

	/** Other uses of tainted values (e.g. loop bounds, console output). */
	OTHER("A tainted value reaches a critical statement.");

	/** The description of the findings of this sink type. */
	private final String findingDescription;

	/** Constructor. */
	ETaintSinkType(String findingDescription) {
		this.findingDescription = findingDescription;
	}

	/** Returns the description of the findings of this sink type. */
	public String getFindingDescription() {
		return findingDescription;
	}
}
