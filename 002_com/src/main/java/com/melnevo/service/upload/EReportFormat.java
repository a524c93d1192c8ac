package com.melnevo.service.upload;

import com.melnevo.service.upload.coverage.BullseyeReportParser;
import com.melnevo.service.upload.coverage.CoberturaReportParser;
import com.melnevo.service.upload.coverage.CtcReportParser;
import com.melnevo.service.upload.coverage.DotCoverReportParser;
import com.melnevo.service.upload.coverage.GcovReportParser;
import com.melnevo.service.upload.coverage.JaCoCoReportParser;
import com.melnevo.service.upload.coverage.LcovReportParser;
import com.melnevo.service.upload.coverage.MsCoverageReportParser;
import com.melnevo.service.upload.coverage.SimpleCoverageReportParser;
import com.melnevo.service.upload.coverage.XrBaboonReportParser;
import com.melnevo.service.upload.cppcheck.CppcheckReportParser;
import com.melnevo.service.upload.parser.ClangReportParser;
import com.melnevo.service.upload.parser.IReportParser;
import com.melnevo.service.upload.parser.PCLintReportParser;
import com.melnevo.service.upload.roslyn.RoslynReportParser;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * All supported upload formats for external analysis upload via the
 * {@link ExternalReportUploadService}.
 */
public enum EReportFormat {

	/** JaCoCo coverage reports. */
	JACOCO(JaCoCoReportParser.class),

	/** Cobertura coverage reports. */
	COBERTURA(CoberturaReportParser.class),

	/** Gcov coverage reports. */
	GCOV(GcovReportParser.class),

	/** LCOV coverage reports. */
	LCOV(LcovReportParser.class),

	/** CTC coverage reports. */
	CTC(CtcReportParser.class),

	/** XR Baboon coverage reports. */
	XR_BABOON(XrBaboonReportParser.class),

	/** Microsoft coverage reports. */
	MS_COVERAGE(MsCoverageReportParser.class),

	/** dotCover coverage reports. */
	DOT_COVER(DotCoverReportParser.class),

	/** Roslyn analysis reports. */
	ROSLYN(RoslynReportParser.class),

	/**
	 * A simple, minimal format for a compact multi-report format. For details on the format, see
	 * {@link SimpleCoverageReportParser}.
	 */
	SIMPLE(SimpleCoverageReportParser.class),

	/** Cppcheck analysis reports. */
	CPPCHECK(CppcheckReportParser.class),

	/** PC-lint analysis reports. */
	PCLINT(PCLintReportParser.class),

	/** Clang analysis reports. */
	CLANG(ClangReportParser.class),

	/** Bullseye coverage reports. */
	BULLSEYE(BullseyeReportParser.class);

	/** The report parser class. */
	private Class<? extends IReportParser> reportParserClass;

	/**
	 * Constructor
	 * 
	 * @param reportParserClass
	 *            must not be null.
	 */
	private EReportFormat(Class<? extends IReportParser> reportParserClass) {
		// Clients select a format by constant name, matched case-insensitively, so renaming a
		// constant changes the accepted parameter values. The assertion guarantees createParser
		// never dereferences null.
		CCSMAssert.isNotNull(reportParserClass);
		this.reportParserClass = reportParserClass;
	}

	/** Returns a new instance of the report parser for this format. */
	public IReportParser createParser() {
		try {
			// Every call yields a fresh parser, so reports from separate uploads never share
			// parser state. Each parser class needs an accessible no-argument constructor.
			return reportParserClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			CCSMAssert.fail("Failed to create report parser: " + e.getMessage());
			// This return is only reached if fail does not throw.
			return null;
		}
	}
}
