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

/** Base class for {@link IReportParser}s. */
public abstract class ReportParserBase implements IReportParser {

	/** The logger. */
	private ILogger logger;

	/** The path look up index. */
	private PathLookupIndex pathLookupIndex;

	/** Is set just before {@link #convertToImportInfos()} is called. */
	private TokenElementIndex tokenElementIndex;

	/** Is set just before {@link #convertToImportInfos()} is called. */
	protected BinaryElementIndex binaryElementIndex;

	/** The type index, set during {@link #init}. */
	private TypeIndex typeIndex;

	@Override
	public void init(ILogger logger, PathLookupIndex pathLookupIndex, TypeIndex typeIndex) {
		// init must come before parse, because resolvePath and getLogger read these fields.
		this.logger = logger;
		this.pathLookupIndex = pathLookupIndex;
		this.typeIndex = typeIndex;
	}

	/** Returns the {@link TypeIndex} provided during {@link #init}. */
	public TypeIndex getTypeIndex() {
		return typeIndex;
	}

	/** Returns the logger. */
	public ILogger getLogger() {
		return logger;
	}

	@Override
	public void parse(String report, Optional<String> reportPath) throws ReportParserException {
		// The reset runs before every report, so subclass state never carries over between parses.
		resetState();
		parseReport(report, reportPath);
	}

	/** Reset the internal state to the default. */
	protected abstract void resetState();

	/** Parses a single report. */
	protected abstract void parseReport(String report, Optional<String> reportPath) throws ReportParserException;

	@Override
	public ExternalAnalysisImportInfos getInfos(TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex)
			throws ReportParserException {
		try {
			// The token index is required; the binary index is stored without a check.
			CCSMAssert.isNotNull(tokenElementIndex);
			// Both indexes are set before convertToImportInfos, which reads them through
			// getTokenElementInfo.
			this.tokenElementIndex = tokenElementIndex;
			this.binaryElementIndex = binaryElementIndex;
			return convertToImportInfos();
		} catch (StorageException e) {
			// Storage failures reach callers as ReportParserException, with the cause kept.
			throw new ReportParserException("Failed to access storage: " + e.getMessage(), e);
		}
	}

	/** Converts all data from a single report to upload infos */
	protected abstract ExternalAnalysisImportInfos convertToImportInfos() throws StorageException;

	/** Uses the {@link PathLookupIndex} to map the supplied reported path to a uniform path in Melnevo. */
	protected final Optional<String> resolvePath(String pathFromReport) throws StorageException {
		// Empty when no match is found; callers skip such paths.
		return pathLookupIndex.lookupBestMatchForPath(pathFromReport, getLogger());
	}

	/** Get the {@link TokenElementInfo} for the given uniform path. */
	protected final TokenElementInfo getTokenElementInfo(String uniformPath) throws StorageException {
		// Only usable after getInfos has set the index.
		return tokenElementIndex.getValue(uniformPath);
	}

	/** Creates a {@link DetachedFinding} with the given context information and the given rule id */
	protected static DetachedFinding createFindingWithLocation(String ruleId, String groupName, String categoryName, String message,
															   ElementLocation elementLocation) {
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, elementLocation);
		// The rule id is kept as a property, apart from the group name.
		finding.setProperty("Rule ID", ruleId);
		return finding;
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName) throws PreconditionFailedException {
		// No checks performed by default.
	}

	/** Checks if the enabled analysis set in the analysis profile is compatible with this report format. */
	protected static void checkEnabledAnalysisTool(EAnalysisTool tool, AnalysisProfile analysisProfile,
			String projectName) throws PreconditionFailedException {
		// The message names the tool and the project, so the user knows which setting to enable.
		if (!analysisProfile.getTools().contains(tool)) {
			throw new PreconditionFailedException(
					"Upload failed. " + tool.getName() + " analysis is not enabled in the analysis configuration for project: "
							+ projectName + ".");
		}
	}
}
