/*
 * Turns a FindBugs XML report into file and line-range findings directly while parsing.
 * parseReport wraps the report text in an in-memory text element and lets ReportConsumer, a
 * FindBugsReportConsumerBase subclass, load it. The base calls back createFileFinding or
 * createRegionFinding, which resolve the source path and add the finding at once. For this reason
 * collectFindings and resetState do nothing. Storage failures raised inside the callbacks leave as
 * SolmeRioException and reach callers as ReportParserException. Uploads also require the FindBugs
 * tool to be enabled.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.java.findbugs.FindBugsReportConsumerBase;
import org.solmerio.engine.java.findbugs.FindbugsMessageManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.logging.ILogger;

/** Parses FindBugs reports into uniform path findings. */
public class FindbugsReportParser extends FindingCollectingReportParserBase {

	@Override
	protected void resetState() { }

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// The element name is the MD5 digest of the content plus ".xml", so identical report texts
		// get identical names.
		ITextElement reportElement = TextElementUtils.createInMemoryTextElement(Digester.createMD5Digest(report) + ".xml",
				report);
		try {
			// Loading triggers the consumer callbacks, so every finding is added during this call.
			new ReportConsumer(reportElement, getLogger()).load();
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() {
		// Nothing to be done, findings have already been collected during parsing
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		// Fails with PreconditionFailedException through the base check unless FINDBUGS is enabled
		// for the project.
		checkEnabledAnalysisTool(EAnalysisTool.FINDBUGS, analysisProfile, projectName);
	}

	/** Consumes FindBugs report information. */
	private class ReportConsumer extends FindBugsReportConsumerBase {

		/** Constructor. */
		public ReportConsumer(ITextElement report, ILogger logger) throws SolmeRioException {
			// A SolmeRioException from the super constructor propagates to parseReport, where it
			// is wrapped.
			super(report, logger);
		}

		/** {@inheritDoc} */
		@Override
		protected void addSourceDir(String srcDir) {
			// Source paths are resolved directly, so source directories are not needed.
		}

		/** {@inheritDoc} */
		@Override
		protected void createFileFinding(String findbugsRule, String message, String sourcePath) throws SolmeRioException {
			try {
				// Uses the outer parser's resolvePath; an unresolved path drops the finding
				// without logging.
				Optional<String> resolvedPath = FindbugsReportParser.this.resolvePath(sourcePath);
				if (resolvedPath.isPresent()) {
					// The rule's short description from FindbugsMessageManager serves as the group
					// name, untrimmed in this case.
					addFileFinding(message, FindbugsMessageManager.getInstance().getShortDescription(findbugsRule),
							resolvedPath.get());
				}
			} catch (StorageException e) {
				// The overridden signature only allows SolmeRioException, so storage failures are
				// wrapped here. parseReport then turns them into ReportParserException.
				throw new SolmeRioException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		protected boolean createRegionFinding(String sourcePath, String findbugsRule, String message, Integer startLine,
				Integer endLine) throws SolmeRioException {
			try {
				Optional<String> filePath = FindbugsReportParser.this.resolvePath(sourcePath);
				// Returns false and adds nothing when the source path has no uniform path; it
				// returns true only after the finding is added.
				if (!filePath.isPresent()) {
					return false;
				}
				// Unlike the file case, the short description is trimmed here before it becomes
				// the group name.
				addRegionFinding(message, FindbugsMessageManager.getInstance().getShortDescription(findbugsRule).trim(),
						filePath.get(), startLine, endLine);
				return true;
			} catch (StorageException e) {
				throw new SolmeRioException(e);
			}
		}

		private void addRegionFinding(String message, String groupName, String uniformPath, int startLine, int endLine) {
			// The location covers the lines from startLine to endLine.
			ElementLocation location = FindbugsReportParser.this.createLineLocation(uniformPath, startLine, endLine);
			DetachedFinding finding = new DetachedFinding(groupName, "FindBugs", message, location);

			FindbugsReportParser.this.addFindingForPath(uniformPath, finding);
		}

		private void addFileFinding(String message, String groupName, String uniformPath) {
			// A file finding has no line range; the uniform path fills both arguments of the
			// location.
			ElementLocation location = new ElementLocation(uniformPath, uniformPath);
			DetachedFinding finding = new DetachedFinding(groupName, "FindBugs", message, location);

			FindbugsReportParser.this.addFindingForPath(uniformPath, finding);
		}

		/** {@inheritDoc} */
		@Override
		protected boolean ignoreFindingType(String type) {
			// No findings are skipped
			return false;
		}

		/** {@inheritDoc} */
		@Override
		protected boolean ignoreFindingCategory(String category) {
			// No findings are skipped
			return false;
		}

	}

}
