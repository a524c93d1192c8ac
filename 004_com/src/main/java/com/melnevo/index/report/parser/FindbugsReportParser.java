/*
 * Imports FindBugs XML reports as findings. The report text is wrapped into an in-memory text
 * element and handed to the inner ReportConsumer. Its callbacks resolve each reported source path
 * through the path lookup index and add file or region findings straight into the inherited
 * findings map, so collectFindings has nothing left to do at conversion time. Findings whose path
 * cannot be resolved are dropped. Storage errors leave the callbacks as SolmeRioException and
 * leave parse as ReportParserException.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.Optional;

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

public class FindbugsReportParser extends FindingCollectingReportParserBase {

	@Override
	protected void resetState() {
		// do nothing
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// The report is stored under its MD5 hash combined with the ".xml" suffix.
		ITextElement reportElement = TextElementUtils.createInMemoryTextElement(Digester.createMD5Digest(report)
				+ ".xml", report);
		try {
			// Loading drives the consumer callbacks below; a SolmeRioException from any of them
			// ends the whole parse.
			new ReportConsumer(reportElement, getLogger()).load();
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() {
		// findings are already added by the ReportConsumer while parsing
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName) throws PreconditionFailedException {
		// Uploads are rejected with PreconditionFailedException unless the analysis profile
		// enables the FindBugs tool.
		checkEnabledAnalysisTool(EAnalysisTool.FINDBUGS, analysisProfile, projectName);
	}

	/**
	 * Consumes a FindBugs report and adds its findings to this parser.
	 */
	private class ReportConsumer extends FindBugsReportConsumerBase {

		/**
		 * Creates a new report consumer
		 */
		public ReportConsumer(ITextElement report, ILogger logger) throws SolmeRioException {

			super(report, logger);
		}

		@Override
		protected void addSourceDir(String srcDir) {
			// source dirs are ignored
		}

		@Override
		protected void createFileFinding(String findbugsRule, String message, String sourcePath) throws SolmeRioException {
			try {
				// An empty result means the path matched no file here, and the finding is then
				// skipped without a log entry.
				Optional<String> resolvedPath = resolvePath(sourcePath);
				if (resolvedPath.isPresent()) {
					// The rule's short description becomes the group name and "FindBugs" the
					// category.
					addFileFinding(message, FindbugsMessageManager.getInstance().getShortDescription(findbugsRule), "FindBugs", resolvedPath.get());
				}
			} catch (StorageException e) {
				// The callbacks can only throw SolmeRioException; parseReport turns it into a
				// ReportParserException.
				throw new SolmeRioException(e);
			}
		}

		@Override
		protected boolean createRegionFinding(String sourcePath, String findbugsRule, String message, Integer startLine, Integer endLine) throws SolmeRioException {
			try {
				Optional<String> filePath = resolvePath(sourcePath);
				if (!filePath.isPresent()) {
					// Returning false tells the consumer base that no region finding was made for
					// this path.
					return false;
				}
				// Unlike file findings, the short description is trimmed here.
				addRegionFinding(message, FindbugsMessageManager.getInstance().getShortDescription(findbugsRule).trim(), "FindBugs", filePath.get(), startLine, endLine);
				return true;
			} catch (StorageException e) {
				throw new SolmeRioException(e);
			}
		}

		@Override
		protected boolean ignoreFindingType(String type) {
			// Neither finding types nor categories are filtered out.
			return false;
		}

		@Override
		protected boolean ignoreFindingCategory(String category) {
			return false;
		}
	}
}
