package com.melnevo.index.report.parser;

/** Exception raised when an analysis report can not be parsed. */
public class ReportParserException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ReportParserException(String message) {
		super(message);
	}

	/** Constructor. */
	public ReportParserException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/** Constructor. */
	public ReportParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
