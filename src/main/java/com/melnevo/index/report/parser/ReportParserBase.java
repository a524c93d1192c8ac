package com.melnevo.index.report.parser;

import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for report parsers.
 * <p>
 * The parsing of the report happens in three stages:
 * <p>
 * 1. Report is parsed into an intermediate representation
 * {@link #init(ILogger, PathLookupIndex, TypeIndex)},
 * {@link #parse(String, Optional)}, {@link #checkEnabledAnalysesAndTools(AnalysisProfile, String)} and
 * {@link #resetState()}.
 * <p>
 * 2. Paths are mapped to uniform paths in
 * {@link #convertToImportInfos()}. The parser tries to match all paths from the report
 * with the uniform paths stored in Melnevo (e.g. a path can be
 * "org/solmerio/engine/AbstractTextElement.java" and in Melnevo,the uniform path can be
 * "src/main/java/org/solmerio/engine/AbstractTextElement.java").
 * <p>
 * 3. The result of the report parsing is returned via
 * {@link #getInfos(TokenElementIndex, BinaryElementIndex)}.
 *
 */
public abstract class ReportParserBase implements IReportParser {

	private ILogger logger;

	private PathLookupIndex pathLookupIndex;

	private TokenElementIndex tokenElementIndex;

	/**
	 * Like tokenElementIndex, this stays null until getInfos is called.
	 */
	protected BinaryElementIndex binaryElementIndex;

	private TypeIndex typeIndex;

	@Override
	public void init(ILogger logger, PathLookupIndex pathLookupIndex, TypeIndex typeIndex) {
		// init must run before getInfos, because resolvePath reads pathLookupIndex and getLogger
		// reads logger.
		this.logger = logger;
		this.pathLookupIndex = pathLookupIndex;
		this.typeIndex = typeIndex;
	}

	public TypeIndex getTypeIndex() {
		return typeIndex;
	}

	public ILogger getLogger() {
		return logger;
	}

	@Override
	public void parse(String report, Optional<String> reportPath) throws ReportParserException {
		// Reset and init state
		resetState();
		// resetState runs first, so entries from an earlier report are discarded when a parser
		// instance is reused.
		parseReport(report, reportPath);
	}

	/** Reset and init the internal state */
	protected abstract void resetState();

	protected abstract void parseReport(String report, Optional<String> reportPath)
			throws ReportParserException;

	@Override
	public ExternalAnalysisImportInfos getInfos(TokenElementIndex tokenElementIndex,
			BinaryElementIndex binaryElementIndex) throws ReportParserException {
		try {
			// A token element index is required. The binary element index is stored unchecked and
			// may be null.
			CCSMAssert.isNotNull(tokenElementIndex);
			this.tokenElementIndex = tokenElementIndex;
			this.binaryElementIndex = binaryElementIndex;
			// The indices are assigned before conversion because convertToImportInfos reads them
			// through getTokenElementInfo and binaryElementIndex.
			return convertToImportInfos();
		} catch (StorageException e) {
			// Storage errors are rethrown as parser errors, with the cause attached and its
			// message repeated.
			throw new ReportParserException("Failed to access storage: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Extracts structured data from the report. Converts all paths to uniform paths
	 * and all locations to line numbers using the given indices.
	 */
	protected abstract ExternalAnalysisImportInfos convertToImportInfos()
			throws StorageException;

	/** Tries to find a matching uniform path. */
	protected Optional<String> resolvePath(String pathFromReport) throws StorageException {
		// Returns an empty Optional when no uniform path matches. Callers then skip or log the
		// entry.
		return pathLookupIndex.lookupBestMatchForPath(pathFromReport, getLogger());
	}

	/** Gets the token element info for a given uniform path. */
	protected final TokenElementInfo getTokenElementInfo(String uniformPath)
			throws StorageException {
		// tokenElementIndex is only set by getInfos, so calling this earlier dereferences null.
		return tokenElementIndex.getValue(uniformPath);
	}

	/** Creates a detached finding with an element location. */
	protected static DetachedFinding createFindingWithLocation(String ruleId, String groupName,
			String categoryName, String message, ElementLocation elementLocation) {

		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message,
				elementLocation);
		// The rule id is kept as a finding property under the key "Rule ID", not in the message.
		finding.setProperty("Rule ID", ruleId);

		return finding;
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		// No check by default; subclasses override this to require their tool.
	}

	protected static void checkEnabledAnalysisTool(EAnalysisTool tool, AnalysisProfile analysisProfile,
			String projectName) throws PreconditionFailedException {
		// The upload is rejected when the tool is not among the profile's enabled tools. The error
		// message names both the tool and the project.
		if (!analysisProfile.getTools().contains(tool)) {
			throw new PreconditionFailedException(
					"Upload failed. " + tool.getName() + " analysis is not enabled in " +
							"the analysis configuration for project: " + projectName + ".");
		}
	}
}
