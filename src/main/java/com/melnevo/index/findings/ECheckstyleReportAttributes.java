package com.melnevo.index.findings;

/** The XML attributes of a Checkstyle report that are read. */
public enum ECheckstyleReportAttributes {

	/** The path of a file. */
	name,

	/** The line of a finding. */
	line,

	/** The message of a finding. */
	message
}
