package com.melnevo.index.report.coverage;

/**
 * Parser for the coverage reports of XR.Baboon, which exports its results in the Cobertura XML format (classes with
 * their file names and per-line hits).
 */
public class XrBaboonReportParser extends CoberturaReportParser {
	// the format is that of Cobertura
}
