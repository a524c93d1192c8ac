package com.melnevo.service.upload.parser;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;

/** Base class for report parsers. */
public abstract class ReportParserBase implements IReportParser {

	/**
	 * Logger to report problems and progress to.
	 */
	private ILogger logger;

	/** Raw index ready to provide path lookup info */
	private PathLookupIndex pathLookupIndex;

	/** Raw index ready to provide work files infos from paths **/
	private TokenElementIndex tokenElementIndex;

	@Override
	public void setLogger(ILogger logger) {
		this.logger = logger;
	}

	/** Return internal logger instance */
	public ILogger getLogger() {
		return logger;
	}

	@Override
	public ExternalAnalysisImportInfos getInfos(PathLookupIndex pathLookupIndex,
			TokenElementIndex tokenElementIndex) throws ReportParserException {
		try {
			// assert that resources are not null
			CCSMAssert.isNotNull(pathLookupIndex);
			CCSMAssert.isNotNull(tokenElementIndex);

			// Stored in fields so resolvePath and getTokenElementInfo can use them during
			// convertToImportInfos. Calling either before getInfos fails on a null index.
			this.pathLookupIndex = pathLookupIndex;
			this.tokenElementIndex = tokenElementIndex;
			return convertToImportInfos();
		} catch (StorageException e) {
			// Callers need to handle only ReportParserException. The storage exception is kept as
			// the cause.
			throw new ReportParserException("Failed to access storage: " + e.getMessage(), e);
		}
	}

	/**
	 * Converts the report data to {@link ExternalAnalysisImportInfos}.
	 * 
	 * @throws StorageException
	 *             in case of failures accessing the storage.
	 */
	protected abstract ExternalAnalysisImportInfos convertToImportInfos() throws StorageException;

	/** Resolves a path based on the loaded index. */
	protected final String resolvePath(String pathFromReport) throws StorageException {
		// The Bullseye parser treats a null result as no match and skips that file.
		return pathLookupIndex.lookupBestMatchForPath(pathFromReport, getLogger());
	}

	/** Returns the {@link TokenElementInfo} for a given element. */
	protected final TokenElementInfo getTokenElementInfo(String uniformPath) throws StorageException {
		// Assumes the index holds TokenElementInfo values; any other value fails with a
		// ClassCastException.
		return (TokenElementInfo) tokenElementIndex.getValue(uniformPath);
	}

	/**
	 * Constructs a {@link DetachedFinding} with the given group, category, message and location,
	 * also setting the given rule ID
	 */
	protected static DetachedFinding createFindingWithLocation(String ruleId, String groupName,
															   String categoryName, String message, TextRegionLocation textRegionLocation) {
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, textRegionLocation);
		// The rule ID is kept as a generic finding property under the key "Rule ID".
		finding.setProperty("Rule ID", ruleId);
		return finding;
	}

}
