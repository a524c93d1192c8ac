package com.melnevo.service.upload;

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
 * All supported report formats
 */
public enum EReportFormat {

	/** JaCoCo report format */
	JACOCO(JaCoCoReportParser.class),

	/** Cobertura report format */
	COBERTURA(CoberturaReportParser.class),

	/** GCov report format */
	GCOV(GcovReportParser.class),

	/** LCov report format */
	LCOV(LcovReportParser.class),

	/** CTC report format */
	CTC(CtcReportParser.class),

	/** Xr or Baboon report format */
	XR_BABOON(XrBaboonReportParser.class),

	/** Microsoft code coverage result report format */
	MS_COVERAGE(MsCoverageReportParser.class),

	/** DotCover report format */
	DOT_COVER(DotCoverReportParser.class),

	/**
	 * Roslyn report format (special format for external defects from Visual Studio)
	 */
	ROSLYN(RoslynReportParser.class),

	/**
	 * Simple coverage report format, line-wise format involving test ids and relative
	 * paths or class names.
	 */
	SIMPLE(SimpleCoverageReportParser.class),

	/** Cppcheck xml format (used as external findings) */
	CPPCHECK(CppcheckReportParser.class),

	/** PCLint xml format (used as external findings) */
	PCLINT(PCLintReportParser.class),

	/** clang tidy format (used as external findings) */
	CLANG(ClangReportParser.class);

	/** The parser class associated with the format */
	private Class<? extends IReportParser> reportParserClass;

	/** Constructor. */
	private EReportFormat(Class<? extends IReportParser> reportParserClass) {
		// A null parser class is rejected when the enum is initialized, so createParser never
		// works on a missing class.
		CCSMAssert.isNotNull(reportParserClass);
		this.reportParserClass = reportParserClass;
	}

	/** Returns a new instance of the report format's report parser. */
	public IReportParser createParser() {
		// Every call creates a fresh parser through the no-argument constructor. Each parser class
		// therefore needs an accessible no-argument constructor, and a parser instance is not
		// shared between calls.
		try {
			return reportParserClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			CCSMAssert.fail("Failed to create report parser: " + e.getMessage());
			// never happens as long as report parser classes are well defined and
			// accessible
			return null;
		}
	}
}
