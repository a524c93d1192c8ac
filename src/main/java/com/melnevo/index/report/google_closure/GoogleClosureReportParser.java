/*
 * Turns a Google Closure Compiler JSON report into line findings. parseReport deserializes the
 * whole report into an array of GoogleClosureCompilerError entries. collectFindings asserts that
 * this array exists, matches each entry's level to ECheckLevel and adds a finding on the resolved
 * uniform path for warnings and errors. Entries with an unknown level, an unresolvable source or
 * no line are skipped.
 */
package com.melnevo.index.report.google_closure;

import com.melnevo.index.configuration.GoogleClosureCompilerConfiguration;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.upload.google_closure.data.GoogleClosureCompilerError;

import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * A parser for Google Closure Compiler reports, which are parsed into uniform
 * path layer findings.
 */
public class GoogleClosureReportParser extends FindingCollectingReportParserBase {

	/**
	 * Holds the entries of the last parsed report; it stays null until parseReport succeeds, which
	 * the assertion in collectFindings checks.
	 */
	private GoogleClosureCompilerError[] errorsFromReport;

	@Override
	protected void collectFindings() throws StorageException {
		CCSMAssert.isNotNull(errorsFromReport, "Must parse report before collecting findings.");

		for (GoogleClosureCompilerError error : errorsFromReport) {
			// The match ignores case, so "warning" and "WARNING" both give WARNING; a level that
			// matches no constant yields null, which is handled next.
			GoogleClosureCompilerConfiguration.ECheckLevel checkLevel = EnumUtils
					.valueOfIgnoreCase(GoogleClosureCompilerConfiguration.ECheckLevel.class, error.level);

			if (checkLevel == null) {
				// Info-level messages are ignored silently
				if (!error.level.equalsIgnoreCase("info")) {
					// Any other unmatched level is logged as an error, but the entry is still only
					// skipped and collection goes on.
					getLogger().error("Encountered unexpected error level: " + error.level);
				}
				continue;
			}

			switch (checkLevel) {
			case WARNING:
			case ERROR:
				Optional<String> resolvedUniformPathInMelnevo = resolvePath(error.source);
				if (resolvedUniformPathInMelnevo.isPresent() && error.line != null) {
					String uniformPath = resolvedUniformPathInMelnevo.get();
					// The level's findingCategory fills both of the first two arguments, and the
					// location is the single line the compiler reported.
					addFindingForPath(uniformPath, createFindingWithLocation(checkLevel.findingCategory,
							checkLevel.findingCategory, "Closure Compiler", error.description,
							createLineLocation(uniformPath, error.line)));
				} else {
					// Errors without a resolvable file or line are not reported as findings
					getLogger().warn(
							"Skipping error with incomplete location information: " + error.source + "@" + error.line);
				}
				break;
			default:
				// Reached only for ECheckLevel constants other than WARNING and ERROR, where the
				// assertion fails the collection.
				CCSMAssert.fail("Unexpected check level encountered: " + checkLevel);
			}
		}
	}

	@Override
	protected void resetState() { }

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			errorsFromReport = JsonUtils.deserializeFromJsonWithNullCheck(report, GoogleClosureCompilerError[].class);
		} catch (SolmeRioException e) {
			// Deserialization failures are rewrapped as ReportParserException with the original
			// exception as cause.
			throw new ReportParserException("Error when parsing report.", e);
		}

	}
}
