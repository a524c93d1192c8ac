/*
 * Turns an SPCop XML report into line findings in two passes. During parsing, SPCopReportReader
 * calls createSpCopFinding back once per result, and each result is stored in spCopFindings.
 * collectFindings later resolves each stored location to a uniform path, logs and skips those that
 * cannot be resolved, and adds a finding colored by its severity. resetState replaces the list, so
 * results from an earlier report do not carry over.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.spcop.ESpCopSeverity;
import org.solmerio.engine.dotnet.spcop.SPCopReportReader;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.digest.Digester;

/** ReportParser for the SPCop report format. */
public class SPCopReportParser extends FindingCollectingReportParserBase {

	/** SPCop results stored as an intermediate representation. */
	private List<SPCopFinding> spCopFindings = new ArrayList<>();

	@Override
	protected void resetState() {
		spCopFindings = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// The element name is the MD5 digest of the report text plus ".xml", so two reports with
		// the same text get the same name.
		ITextElement reportElement = TextElementUtils
				.createInMemoryTextElement(Digester.createMD5Digest(report) + ".xml", report);
		try {
			// The method reference lets the reader push each parsed result into spCopFindings.
			// Results delivered before a failure stay in the list until the next resetState.
			new SPCopReportReader(this::createSpCopFinding).loadReport(reportElement);
		} catch (SolmeRioException e) {
			// Reader failures are wrapped so callers only have to handle ReportParserException.
			throw new ReportParserException(e);
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		// The upload is rejected with PreconditionFailedException unless SPCOP is among the
		// profile's tools.
		checkEnabledAnalysisTool(EAnalysisTool.SPCOP, analysisProfile, projectName);
	}

	/** Creates an intermediate representation of a given finding. */
	protected void createSpCopFinding(String message, String location, String ruleId, int lineNumber,
			ESpCopSeverity severity) {
		spCopFindings.add(new SPCopFinding(message, location, ruleId, lineNumber, severity));
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (SPCopFinding spCopFinding : spCopFindings) {
			// The location is the path exactly as written in the report.
			Optional<String> uniformPath = resolvePath(spCopFinding.getLocation());
			if (!uniformPath.isPresent()) {
				getLogger().warn("The path: " + spCopFinding.getLocation()
						+ " from the SPCop report could not be resolved to a uniform path in Melnevo. SpCop " +
						"finding could not be created.");
				// An unresolved path drops only this one finding, and the loop goes on with the
				// rest.
				continue;
			}

			DetachedFinding finding = createLineFinding(spCopFinding.getLineNumber(), uniformPath.get(),
					spCopFinding.getRuleId(), "SPCop", spCopFinding.getMessage());
			// The severity sets the finding's assessment through the color that the enum maps it
			// to.
			finding.setAssessment(spCopFinding.getSeverity().getColor());
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/** Intermediate representation of a SPCop finding. */
	private class SPCopFinding {
		private final String message;
		private final String location;
		private final String ruleId;
		private final int lineNumber;
		private final ESpCopSeverity severity;

		public SPCopFinding(String message, String location, String ruleId, int lineNumber,
				ESpCopSeverity severity) {
			this.message = message;
			this.location = location;
			this.ruleId = ruleId;
			this.lineNumber = lineNumber;
			this.severity = severity;
		}

		public ESpCopSeverity getSeverity() {
			return severity;
		}

		public int getLineNumber() {
			return lineNumber;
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
	}
}
