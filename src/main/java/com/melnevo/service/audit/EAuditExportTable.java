package com.melnevo.service.audit;

/** The content of the table shown in Latex. */
public enum EAuditExportTable {

	/**
	 * Each constant carries the readable name of its table; the order of declaration has no effect
	 * here.
	 */
	FILE_SIZE("File Size"),
	METHOD_LENGTH("Method Length"),
	NESTING_DEPTH("Nesting Depth"),
	CLONING("Cloning"),
	COMMENT_COMPLETENESS("Comment Completeness");

	/** The readable name of the table. */
	public final String readableName;

	/** Creates a table type with the given readable name. */
	EAuditExportTable(String readableName) {
		this.readableName = readableName;
	}

}
