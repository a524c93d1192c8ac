package com.melnevo.index.findings;

/** The XML elements of a Checkstyle report that are read. */
public enum ECheckstyleReportElements {

	/** A checked file. */
	file,

	/** A finding in a file. */
	error
}
