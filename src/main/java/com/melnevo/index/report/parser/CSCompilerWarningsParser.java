/*
 * Turns a C# compiler warnings report into line findings in two phases. parseReport hands the
 * report text to CSCompilerWarningsAnalyzer, which calls createCSCompilerWarningFinding for each
 * warning it reads; that callback only buffers the data in a list that resetState recreates.
 * collectFindings then normalizes each buffered location, resolves it to a uniform path and adds a
 * line finding there. Warnings whose path does not resolve are dropped. Uploads also require the
 * CS compiler tool to be enabled in the analysis profile.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.CSCompilerWarningsAnalyzer;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.error.PreconditionFailedException;

/**
 * Parses CS Compiler reports into Uniform Path findings.
 */
public class CSCompilerWarningsParser extends FindingCollectingReportParserBase {

	/**
	 * Buffer filled by the analyzer callback during parsing and read by collectFindings;
	 * resetState must have created it before parseReport runs, since the callback appends to it.
	 */
	private List<CSCompilerWarningFinding> csCompilerWarningFindings;

	@Override
	protected void resetState() {
		csCompilerWarningFindings = new ArrayList<>();
	}

	/** {@inheritDoc}. */
	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			// Iterates the warnings from the cs compiler report and collects each of them
			new CSCompilerWarningsAnalyzer(this::createCSCompilerWarningFinding).loadReport(report);
		} catch (SolmeRioException e) {
			// Analyzer failures are wrapped, so callers only see ReportParserException.
			throw new ReportParserException(e);
		}
	}

	/** {@inheritDoc}. */
	@Override
	protected void collectFindings() throws StorageException {
		for (CSCompilerWarningFinding compilerWarning : csCompilerWarningFindings) {
			String warningLocation = normalizeAndCleanPath(compilerWarning);
			Optional<String> uniformPath = resolvePath(warningLocation);
			if (!uniformPath.isPresent()) {
				// Warnings whose location has no uniform path are dropped without logging.
				continue;
			}

			// The rule ID, the fixed tool name "CSCompiler" and the message are passed together
			// with the warning's single line number.
			DetachedFinding finding = createLineFinding(compilerWarning.getLineNumber(), uniformPath.get(),
					compilerWarning.getRuleId(), "CSCompiler", compilerWarning.getMessage());

			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/**
	 * The raw location goes through separator normalization first and cleanPath second; only the
	 * result is passed to resolvePath.
	 */
	private static String normalizeAndCleanPath(CSCompilerWarningFinding compilerWarning) {
		String warningLocation = UniformPathUtils.normalizeAllSeparators(compilerWarning.getLocation());
		warningLocation = UniformPathUtils.cleanPath(warningLocation);
		return warningLocation;
	}

	/** {@inheritDoc}. */
	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		// Delegates to the base check for EAnalysisTool.CS_COMPILER, whose failure surfaces as
		// PreconditionFailedException.
		checkEnabledAnalysisTool(EAnalysisTool.CS_COMPILER, analysisProfile, projectName);
	}

	/**
	 * Defines the action to perform on each finding found during the analysis of
	 * the CS Compiler report.
	 */
	protected void createCSCompilerWarningFinding(String message, String location, String ruleId, int lineNumber) {
		// Called once per warning by the analyzer. It only stores the values, so path resolution,
		// which can throw StorageException, happens later in collectFindings.
		csCompilerWarningFindings.add(new CSCompilerWarningFinding(message, location, ruleId, lineNumber));
	}

	/** Wrapper class to collect C# Compiler findings. */
	private class CSCompilerWarningFinding {

		private String location;
		private String ruleId;
		private String message;
		private int lineNumber;

		public CSCompilerWarningFinding(String message, String location, String ruleId, int lineNumber) {
			this.location = location;
			this.ruleId = ruleId;
			this.message = message;
			this.lineNumber = lineNumber;
		}

		public String getLocation() {
			return location;
		}

		public String getRuleId() {
			return ruleId;
		}

		public String getMessage() {
			return message;
		}

		public int getLineNumber() {
			return lineNumber;
		}
	}

}
