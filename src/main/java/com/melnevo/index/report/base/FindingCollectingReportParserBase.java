package com.melnevo.index.report.base;

import com.melnevo.index.report.parser.ReportParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for parsing reports that determine findings from a set of files. Subclasses must implement
 * {@link #collectFindings()} for collecting findings from supplied files.
 */
public abstract class FindingCollectingReportParserBase extends ReportParserBase {

	/** The collected findings sorted by path. */
	private final Map<String, List<DetachedFinding>> findingsByPath = new HashMap<>();

	/** Subclasses might use this for adding findings. */
	protected final void addFindingForPath(String path, DetachedFinding finding) {
		// Lists are created on first use per path, so repeated findings for one path are appended
		// to the same list and duplicates are kept.
		List<DetachedFinding> findings = findingsByPath.get(path);
		if (findings == null) {
			findings = new ArrayList<>();
			findingsByPath.put(path, findings);
		}
		findings.add(finding);
	}

	/**
	 * Create a new region finding
	 *
	 * @param uniformPath uniform path of file the finding was found in.
	 * @param startLine   line the region starts at (1-based)
	 * @param endLine     line the region ends at (1-based)
	 */
	protected final void addRegionFinding(String message, String groupName, String categoryName, String uniformPath,
			int startLine, int endLine) {
		// Unlike createLineFinding, line numbers are passed through unchanged, and endLine is not
		// checked against startLine.
		ElementLocation location = createLineLocation(uniformPath, startLine, endLine);
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, location);
		addFindingForPath(uniformPath, finding);
	}

	/** Adds a new file-level finding */
	protected final void addFileFinding(String message, String groupName, String categoryName, String uniformPath) {
		// A file-level finding uses the uniform path as both element and location path, with no
		// line range.
		ElementLocation location = new ElementLocation(uniformPath, uniformPath);
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, location);
		addFindingForPath(uniformPath, finding);
	}

	/** Subclasses must parse files to create findings in this method. */
	protected abstract void collectFindings() throws StorageException;

	/** Converts all collected findings to upload infos */
	@Override
	protected final ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// collectFindings must run before the map is read, or its findings would be missing from
		// the result.
		collectFindings();
		// Each path gives one import info holding all its findings, in HashMap order, so the order
		// of infos is not stable.
		return new ExternalAnalysisImportInfos(
				CollectionUtils.map(findingsByPath.entrySet(),
						entry -> new ExternalAnalysisImportInfoFindings(entry.getKey(), entry.getValue())));
	}

	/**
	 * Creates a finding with the given context
	 *
	 * @param ruleId          The identifier of this rule
	 * @param categoryName    The display name of this rule / category of finding
	 * @param message         The message of this finding
	 * @param lineNumber      1-based line number
	 * @param uniformFilePath the uniform path of the file this finding is situated in
	 */
	protected DetachedFinding createLineFinding(int lineNumber, String uniformFilePath, String ruleId,
			String categoryName, String message) {
		// Example: a reported line 0 or -5 is placed on line 1.
		if (lineNumber < 1) {
			// line numbers below 1 are mapped to the first line
			lineNumber = 1;
		}
		ElementLocation location = createLineLocation(uniformFilePath, lineNumber);
		// The rule id also serves as group name.
		return createFindingWithLocation(ruleId, ruleId, categoryName, message, location);
	}

	/** Creates an {@link TextRegionLocation} for a single line. */
	protected TextRegionLocation createLineLocation(String uniformPath, int lineNumber) {
		return createLineLocation(uniformPath, lineNumber, lineNumber);
	}

	/** Creates an {@link TextRegionLocation} for the specified range of lines */
	protected TextRegionLocation createLineLocation(String uniformPath, int startLineNumber, int endLineNumber) {
		// The -1 offsets mean only the line range is known, not character positions.
		return new TextRegionLocation(uniformPath, uniformPath, -1, -1, startLineNumber, endLineNumber);
	}

}
